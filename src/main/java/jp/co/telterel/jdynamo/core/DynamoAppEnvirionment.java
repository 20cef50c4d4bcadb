package jp.co.telterel.jdynamo.core;

/**
 * アプリの動作環境. Only LOCAL allows the admin client.
 */
public enum DynamoAppEnvirionment {
	/** 本番用 */
	PRODUCTION,
	/** テスト用 */
	TEST,
	/** ローカル用 */
	LOCAL
}
