/*
 * Models a Bible as testaments that hold books, and looks a book up by its numeric id.
 */
package com.jalrafen.audiobible.data.tracker

data class TrackerTemplate(var bible: Bible) {
    /**
     * Returns the first match in testament order, so a repeated id in a later testament is never
     * reached; returns null when nothing matches.
     */
    fun getBook(bookNumber : Int) : Book? {
        for (testament in bible.testaments) {
            for (book in testament.books) {
                if (book.id == bookNumber)
                    return book
            }
        }

        return null
    }

    data class Bible(val name : String,
                     val translation : String,
                     val transAbbrv : String,
                     val language : String) {
        val testaments = mutableListOf<Testament>()
    }

    data class Testament(val name: String) {
        val books = mutableListOf<Book>()
    }

    data class Book(val name : String,
                    val id: Int,
                    val short : String,
                    val chapters: Int)
}
