/*
 * Supplies the plugin's default preference values, read whenever no user value is stored.
 */
package jp.sf.wagashi.sakuramochi;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 翻訳プラグインのデフォルト設定のクラス
 */
public class TranslatePreferenceInitializer extends AbstractPreferenceInitializer {
	@Override
	public void initializeDefaultPreferences() {
		// ストアの取得
		IPreferenceStore store = TranslatePlugin.getDefault().getPreferenceStore();
		
		// デフォルト言語ペアの設定
		store.setDefault(TranslateConstants.TRANSLATE_PAIR, "en|ja");
	}
}
