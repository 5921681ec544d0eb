/*
 * Exposes localized interface strings from one properties bundle in two ways: NLS fills each
 * public static String field from the key of the same name when the class loads, and a plain
 * ResourceBundle over the same bundle serves keys composed at runtime.
 */
package jp.sf.wagashi.sakuramochi;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

final class TranslateMessages extends NLS {
	private static final String BUNDLE_NAME = "jp.sf.wagashi.sakuramochi.TranslateMessages"; //$NON-NLS-1$
	/**
	 * Same base name as BUNDLE_NAME, so both lookup styles read one properties file.
	 */
	private static final String BUNDLE_FOR_CONSTRUCTED_KEYS = BUNDLE_NAME;

	private TranslateMessages() {
		// Do not instantiate
	}

	static {
		// Runs once at class load; renaming a field below requires renaming its bundle key to
		// match.
		NLS.initializeMessages(BUNDLE_NAME, TranslateMessages.class);
	}

	/**
	 * 構築キー用のリソースバンドルを返す
	 * @return リソースバンドル
	 */
	public static ResourceBundle getBundleForConstructedKeys() {
		return fgBundleForConstructedKeys;
	}
	
	/**
	 * Initialized after the static block, in textual order; if the bundle cannot be found,
	 * getBundle throws MissingResourceException and class initialization fails.
	 */
	private static ResourceBundle fgBundleForConstructedKeys = ResourceBundle.getBundle(BUNDLE_FOR_CONSTRUCTED_KEYS);

	public static String TranslatePreferencePage_selectLanguage;
	public static String TranslatePopupDialog_translating;
	public static String TranslatePopupDialog_translateComplete;
	public static String TranslatePopupDialog_translateError;
	/**
	 * Language pair labels, named by source then target code.
	 */
	public static String Translation_ar_en;
	public static String Translation_it_en;
	public static String Translation_nl_en;
	public static String Translation_el_en;
	public static String Translation_es_en;
	public static String Translation_de_fr;
	public static String Translation_de_en;
	public static String Translation_fr_de;
	public static String Translation_fr_en;
	public static String Translation_pt_en;
	public static String Translation_ru_en;
	public static String Translation_en_ar;
	public static String Translation_en_it;
	public static String Translation_en_nl;
	public static String Translation_en_el;
	public static String Translation_en_es;
	public static String Translation_en_de;
	public static String Translation_en_fr;
	public static String Translation_en_pt;
	public static String Translation_en_ru;
	public static String Translation_en_ko;
	public static String Translation_en_zhCN;
	public static String Translation_en_zhTW;
	public static String Translation_en_ja;
	public static String Translation_ko_en;
	public static String Translation_zh_en;
	public static String Translation_zhCN_zhTW;
	public static String Translation_zhTW_zhCN;
	public static String Translation_ja_en;
}
