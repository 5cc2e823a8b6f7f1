/*
 * Pairs a search result id with its title; both stay public and writable.
 */
package fr.elnobex.naturapass.bean;

public class SearchResult {

    public String id;

    public String title;

    public SearchResult(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
