/*
 * Caches Typeface objects loaded from app assets in a lazily created singleton, keyed by the
 * FONT_FACE enum. Callers get the instance with an AssetManager, register each face with
 * addFontStyle, then fetch it with getFontStyle, which returns null for a face never registered.
 */
package com.velvebex.viewer;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontManager {
    public static String BOLD = "TitilliumText25L";

    public enum FONT_FACE{TitilliumText25L, TitilliumText25L001, TitilliumText25L002, TitilliumText25L003, TitilliumText25L004, TitilliumText25L005};
    private static FontManager selfInstance;
    private AssetManager assetManager;
    private HashMap<FONT_FACE, Typeface> stylesMap;

    private FontManager(AssetManager manager) {
        this.assetManager = manager;
        this.stylesMap = new HashMap<FONT_FACE, Typeface>();
    }

    /**
     * Only the AssetManager passed on the first call is kept; later arguments are ignored.
     */
    public static FontManager getInstance(AssetManager manager) {
        if (FontManager.selfInstance == null) {
            FontManager.selfInstance = new FontManager(manager);
        }
        return FontManager.selfInstance;
    }

    public void addFontStyle(FONT_FACE style, String fontFilePath) {
        // Registering a face again replaces its earlier Typeface in the map.
        Typeface t = Typeface.createFromAsset(assetManager, fontFilePath);
        this.stylesMap.put(style, t);
    }

    public Typeface getFontStyle(FONT_FACE style) {
        return this.stylesMap.get(style);
    }
}
