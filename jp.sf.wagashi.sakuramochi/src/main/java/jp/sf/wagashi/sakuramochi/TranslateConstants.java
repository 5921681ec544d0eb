package jp.sf.wagashi.sakuramochi;

/**
 * 翻訳情報の定数を定義するクラス
 */
public class TranslateConstants {
	/**
	 * 翻訳の選択言語ペアを保存するキー
	 */
	public final static String TRANSLATE_PAIR = "wagashi.sakuramochi.translatePair";
}
