/*
 * One contents entry: label, target page, and nesting level, default 0.
 */
package com.velvebex.viewer.model;

public class Index {
    public String label;
    public Integer page;
    public int level = 0;
}
