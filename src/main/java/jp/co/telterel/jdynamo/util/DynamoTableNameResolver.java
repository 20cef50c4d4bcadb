package jp.co.telterel.jdynamo.util;

/**
 * DynamoDBのテーブル名変換を担うインターフェース.
 */
public interface DynamoTableNameResolver {

	/**
	 * @param baseTableName the name given by {@code @Table}
	 * @return the real DynamoDB table name
	 */
	String resolveTableName(String baseTableName);

	/**
	 * テーブル名の先頭にPrefixを付けるResolver.
	 */
	public static class TableNamePrefixResolver implements DynamoTableNameResolver {

		private final String prefix;

		/**
		 * @param prefix the prefix put before every base table name
		 */
		public TableNamePrefixResolver(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public String resolveTableName(String baseTableName) {
			return prefix + baseTableName;
		}
	}
}
