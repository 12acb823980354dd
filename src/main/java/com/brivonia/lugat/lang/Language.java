/*
 * Keeps one shared Language, made on first use, so every caller of getInstance reads and changes
 * the same id. The label and alphabet lookups index their arrays with the id minus one, so only
 * ids 1 to 4 work and any other throws ArrayIndexOutOfBoundsException. setCurrentLanguage stores
 * any int without checking it.
 */
package com.brivonia.lugat.lang;

/**
 * Singleton holding the current language id: 1 - ru, 2 - uz-Cyrl, 3 - uz-Latn, 4 - en, the ids
 * that the terms and definitions tables store.
 */
public class Language {
    private static Language instance;

    private static final String[] LABELS = { "Русский", "Ўзбекча", "Oʻzbekcha", "English" };

    // Capital letters of each alphabet, in the order of the ids above
    private static final String[] ALPHABETS = {
            "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ",
            "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЪЭЮЯЎҚҒҲ",
            "ABDEFGHIJKLMNOPQRSTUVXYZ",
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" };

    private int currentLanguage = 1;

    public static Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public int getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(int language_id) {
        currentLanguage = language_id;
    }

    public char[] getCurrentAlphabet() {
        return ALPHABETS[currentLanguage - 1].toCharArray();
    }

    // Entry 0 stands for the whole alphabet, the others are its letters
    public String[] getCurrentAlphabetStr() {
        char[] alphabet = getCurrentAlphabet();
        String[] data = new String[alphabet.length + 1];
        // Joins the first and last capitals, e.g. "А-Я" for Russian; with the one-place shift
        // below, Russian's 33 letters give 34 entries, with К at index 12.
        data[0] = alphabet[0] + "-" + alphabet[alphabet.length - 1];
        for (int i = 0; i < alphabet.length; i++)
            data[i + 1] = String.valueOf(alphabet[i]);
        return data;
    }

    public static String getLanguageLabel(int language_id) {
        return LABELS[language_id - 1];
    }
}
