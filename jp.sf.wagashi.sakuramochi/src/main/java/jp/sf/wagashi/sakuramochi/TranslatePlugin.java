/*
 * Activator of the translate bundle; the constructor keeps the instance the platform creates, so
 * getDefault returns null before activation.
 */
package jp.sf.wagashi.sakuramochi;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * 翻訳プラグインのアクティベーター. 翻訳設定のストアを持つ
 */
public class TranslatePlugin extends AbstractUIPlugin {
	/**
	 * 共有インスタンス
	 */
	private static TranslatePlugin fgPlugin;

	/**
	 * コンストラクタ
	 */
	public TranslatePlugin() {
		fgPlugin = this;
	}

	/**
	 * 共有インスタンスを返す
	 * @return 共有インスタンス
	 */
	public static TranslatePlugin getDefault() {
		return fgPlugin;
	}
}
