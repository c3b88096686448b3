/*
 * Holds the file name of a book's intro text, an optional intro audio file name, and the book
 * itself.
 */
package com.jalrafen.audiobible.data.bible

class BookIntro (val introTextFilename: String,
                 val introAudioFilename: String?,
                 val book: Book){
}
