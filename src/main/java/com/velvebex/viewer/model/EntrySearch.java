/*
 * Records one search hit: publication id and page, searched and matched words, and an excerpt with
 * its cut start and end positions, all set by the constructor.
 */
package com.velvebex.viewer.model;

public class EntrySearch {
    public String id;
    public int page;
    public String wordSearch;
    public String wordFind;
    public int cutStartPos;
    public int cutEndPos;
    public String cutText;
    public EntrySearch(String id,int page,String wordSearch,String wordFind,int cutStartPos,int cutEndPos,String cutText) {
        this.id = id;
        this.page = page;
        this.wordSearch = wordSearch;
        this.wordFind = wordFind;
        this.cutStartPos = cutStartPos;
        this.cutEndPos = cutEndPos;
        this.cutText = cutText;
    }
}
