/*
 * Declares an empty type with one empty nested type; neither has fields or methods.
 */
package com.brivonia.lugat.dummy;

/**
 * Placeholder content type; the fragments keep fields of these types but never fill them.
 */
public class DummyContent {

    public static class DummyItem {
    }
}
