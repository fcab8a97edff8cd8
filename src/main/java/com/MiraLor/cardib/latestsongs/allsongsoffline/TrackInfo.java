/*
 * Turns a track's last 128 bytes into display strings: decode checks the size and the "TAG"
 * marker, then the constructor slices the fixed fields through text and maps the final byte to a
 * genre name.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import java.nio.charset.Charset;

/**
 * The fields of a track's ID3v1 tag that the screens show. The 128-byte block: "TAG", title 30,
 * artist 30, album 30, year 4, comment 30, genre 1.
 */
final class TrackInfo {
    /** The standard ID3v1 genres, 0 to 79; other indices have no name. */
    private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco",
            "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B",
            "Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal",
            "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
            "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip",
            "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
            "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
            "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock",
            "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
            "Native American", "Cabaret", "New Wave", "Psychedelic", "Rave", "Showtunes", "Trailer",
            "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
            "Hard Rock"};

    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(byte[] tag) {
        // After the 3 marker bytes and the 30-byte title, the artist starts at 33, the album at 63
        // and the year at 93.
        artist = text(tag, 33, 30);
        album = text(tag, 63, 30);
        year = text(tag, 93, 4);
        // Java bytes are signed, so the mask gives 0 to 255: a stored -1 becomes 255, which is
        // past the 80 names, so the genre is empty.
        int index = tag[127] & 0xFF;
        genre = index < GENRES.length ? GENRES[index] : "";
    }

    /** The tag in the result, or null when its bytes are no ID3v1 block. */
    static TrackInfo decode(TrackResult result) {
        byte[] tag = result.bytes;
        // A read can return fewer than 128 bytes, so the length test comes first and keeps every
        // fixed offset in range.
        if (tag.length != 128 || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
            return null;
        return new TrackInfo(tag);
    }

    /** A fixed-size text field: up to its first NUL, spaces trimmed. */
    private static String text(byte[] tag, int offset, int length) {
        // ISO-8859-1 maps each byte to one char, so the NUL search works on byte positions.
        String text = new String(tag, offset, length, Charset.forName("ISO-8859-1"));
        int end = text.indexOf(0);
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
