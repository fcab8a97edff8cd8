/*
 * Immutable track value. The grid hands it to the tag lookup, and the info dialog shows its title
 * plus its description or url.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * One track of a playlist as a screen shows it; url is the playlist's files entry.
 */
final class AudioItem {
    final String title;
    final String description;
    final String url;

    AudioItem(String title, String description, String url) {
        this.title = title;
        this.description = description;
        this.url = url;
    }
}
