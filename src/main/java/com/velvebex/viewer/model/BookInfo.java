/*
 * Holds one catalog book's metadata as public fields and offers a copy of all of them through
 * clone.
 */
package com.velvebex.viewer.model;

public class BookInfo {
    public String id;
    public String isbn;
    public String date;
    public Long expire;
    public Integer type;
    public long size;
    public long idxsize;
    public long ressize;
    public int state;
    public Integer lastversion;
    public Integer crc;
    public String title;
    public String description;
    public BookInfoAuthor[] authors;
    public String language;
    public String publisher;
    public String rights;
    public String channel;
    public String phase;
    public String course;
    public String quarter;
    public Boolean free;
    public String orientation;
    public Boolean lock;
    public String viewer;
    public Integer viewerversion;
    public String data;
    public boolean requireUpdate = false;

    /**
     * Overrides Object.clone without calling super, so Cloneable isn't needed. String and wrapper
     * fields are shared, and sharing them is harmless because they are immutable. The authors
     * array is rebuilt and each author is cloned, so changing an author on the copy leaves the
     * original unchanged. A null authors array stays null in the copy. A null element inside the
     * array makes a.clone() throw NullPointerException.
     */
    public BookInfo clone(){
        BookInfo copy = new BookInfo();
        copy.id=this.id;
        copy.isbn=this.isbn;
        copy.date=this.date;
        copy.type=this.type;
        copy.expire=this.expire;
        copy.size=this.size;
        copy.idxsize=this.idxsize;
        copy.ressize=this.ressize;
        copy.state=this.state;
        copy.lastversion=this.lastversion;
        copy.crc=this.crc;
        copy.title=this.title;
        copy.description=this.description;
        if (this.authors!=null) {
            copy.authors = new BookInfoAuthor[authors.length];
            for (int i=0;i<this.authors.length;i++) {
                BookInfoAuthor a=authors[i];
                copy.authors[i]=a.clone();
            }
        }
        copy.language = this.language;
        copy.publisher=this.publisher;
        copy.rights=this.rights;
        copy.channel=this.channel;
        copy.phase=this.phase;
        copy.course=this.course;
        copy.quarter=this.quarter;
        copy.free=this.free;
        copy.orientation=this.orientation;
        copy.lock=this.lock;
        copy.viewer=this.viewer;
        copy.viewerversion=this.viewerversion;
        copy.data=this.data;
        copy.requireUpdate = this.requireUpdate;
        return copy;
    }
}
