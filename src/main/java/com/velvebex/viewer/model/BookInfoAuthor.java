/*
 * Holds an author's name parts; clone returns a new author sharing the same three strings.
 */
package com.velvebex.viewer.model;

public class BookInfoAuthor {
    public String name;
    public String surnames;
    public String sort;
    public BookInfoAuthor clone ()
    {
        BookInfoAuthor copy=new BookInfoAuthor();
        copy.name=this.name;
        copy.surnames=this.surnames;
        copy.sort=this.sort;
        return copy;
    }
}
