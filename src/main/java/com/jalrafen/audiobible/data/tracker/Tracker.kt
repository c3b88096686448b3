/*
 * Models a reading-progress tracker for one Bible translation. It holds a list of per-book
 * statuses plus a book and chapter template, kept both as a JSON string (template) and as the
 * parsed TrackerTemplate. There are three builders: stored TrackerInfo, a Bible (which numbers
 * books and generates the template), and a TrackerDTO (which parses the template and seeds book
 * statuses from it). getBook pairs a status with its template entry. The range counters and the
 * duplicate check in addBook both go through it, so a book that is missing from the template
 * counts as absent.
 */
package com.jalrafen.audiobible.data.tracker

import com.jalrafen.audiobible.data.bible.Bible
import com.google.gson.Gson

class Tracker (
    var name: String,
    var translation: String,
    var bookCount: Int,
    var autoCreated: Boolean?,
    var isActive: Boolean?,
    var completed: Boolean? = false
){
    var id: Long? = null
    var position: Int? = null
    var serverID: String? = null
    var template: String? = null
    var requiresSync: Boolean = false
    var serverTimestamp: String? = null
    var isDeleted: Boolean? = null

    var trackerTemplate: TrackerTemplate? = null

    var bookStatus: MutableList<TrackerBookStatus>? = mutableListOf()

    companion object {
        fun fromTrackerInfo(trackerInfo: TrackerInfo): Tracker {
            val tracker = Tracker(
                trackerInfo.name ?: "",
                trackerInfo.translation ?: "",
                trackerInfo.bookCount ?: 0,
                trackerInfo.autoCreated,
                trackerInfo.isActive,
                trackerInfo.completed
            )
            tracker.template = trackerInfo.template
            // A null flag counts as needing sync, and only an explicit false clears it.
            tracker.requiresSync = trackerInfo.requiresSync != false
            tracker.serverID = trackerInfo.serverID
            tracker.serverTimestamp = trackerInfo.timestamp
            tracker.isDeleted = trackerInfo.isGone
            // A null template string leaves trackerTemplate null, which makes getBook return null
            // for every book.
            tracker.trackerTemplate = buildTrackerTemplate(tracker.template)
            tracker.position = trackerInfo.position
            tracker.id = trackerInfo.ID
            return tracker
        }

        fun fromBible(trackerName: String, autoCreated: Boolean, active: Boolean, bible: Bible): Tracker {
            val trackerTranslation = bible.translation
            val trackerBooks = bible.books
            val trackerBookCount = trackerBooks.size

            val tracker = Tracker(
                trackerName, trackerTranslation, trackerBookCount, autoCreated, active,
            )

            // Book numbers start at 1 and run on across testaments, so testaments of 39 and 27
            // books give 1–39, then 40–66.
            var bookNumber = 1
            val trackerTemplateBible = TrackerTemplate.Bible(bible.name, trackerTranslation, bible.translationDisplayAbbreviation, bible.language)
            val trackerTemplate = TrackerTemplate(trackerTemplateBible)
            bible.testaments.forEach { testament ->
                val trackerTestament = TrackerTemplate.Testament(testament.name)
                testament.books.forEach { book ->
                    trackerTestament.books.add(
                        TrackerTemplate.Book(
                            book.name,
                            bookNumber,
                            book.shortName,
                            book.chapters.size
                        )
                    )
                    // trackerTemplate is still unset during this loop, so getBook finds no pair
                    // and every book is appended without a duplicate check.
                    tracker.addBook(bookNumber, book.chapters.size)
                    bookNumber += 1
                }
                trackerTemplate.bible.testaments.add(trackerTestament)
            }
            val gson = Gson()
            val templateString = gson.toJson(trackerTemplate)
            if (templateString != null) {
                tracker.template = templateString
                tracker.trackerTemplate = trackerTemplate
            }
            return tracker
        }

        private fun buildTrackerTemplate(template: String?): TrackerTemplate? {
            if (template == null) return null
            val gson = Gson()
            return gson.fromJson(template, TrackerTemplate::class.java)
        }

        // Only the constructor fields and the template are copied. Book statuses are rebuilt from
        // the template, using each template book's id as its number and its chapters as its
        // chapter count.
        fun fromTrackerDTO(dto: TrackerDTO): Tracker {
            val tracker = Tracker(
                dto.name,
                dto.translation,
                dto.bookCount,
                dto.autoCreated,
                dto.isActive,
                dto.completed
            )
            tracker.template = dto.template
            // The template is parsed before the books are added, so a repeated book id in the
            // template is added only once.
            tracker.trackerTemplate = buildTrackerTemplate(tracker.template)
            tracker.trackerTemplate?.bible?.testaments?.forEach { testament ->
                testament.books.forEach { book ->
                    tracker.addBook(book.id, book.chapters)
                }
            }
            return tracker
        }
    }

    /**
     * If this book number already has both a status and a template entry, the existing status is
     * returned and the argument is ignored. Otherwise the argument is marked for sync and
     * appended. If bookStatus is null, the book is returned but not stored.
     */
    fun addBook(book: TrackerBookStatus, requiresSync: Boolean = true): TrackerBookStatus {
        getBook(book.bookNumber)?.let {
            return it.first
        }
        book.requiresSync = requiresSync
        bookStatus?.add(book)
        return book
    }

    /**
     * Works like the other overload, but it builds a fresh status and defaults to no sync.
     */
    fun addBook(bookNumber: Int, chapterCount: Int, completed: Boolean = false, requiresSync: Boolean = false): TrackerBookStatus {
        getBook(bookNumber)?.let {
            return it.first
        }
        val book = TrackerBookStatus(bookNumber, chapterCount, completed).apply {
            this.requiresSync = requiresSync
        }
        bookStatus?.add(book)
        return book
    }

    /**
     * The result is non-null only when the number appears in both bookStatus and the template.
     */
    fun getBook(number: Int): Pair<TrackerBookStatus, TrackerTemplate.Book>? {
        val book = bookStatus?.firstOrNull { it.bookNumber == number }
        val templateBook = trackerTemplate?.getBook(number)
        return if (book != null && templateBook != null) {
            Pair(book, templateBook)
        } else {
            null
        }
    }

    /**
     * With a range of 1..3 where books 1 and 3 are completed and present in the template, this
     * returns 2.
     */
    fun booksCompletedInRange(books: IntRange): Int {
        var count = 0
        books.forEach { bookNumber ->
            if (getBook(bookNumber)?.first?.completed == true) {
                count += 1
            }
        }
        return count
    }

    /**
     * Books that are absent from either the list or the template add 0.
     */
    fun chaptersCompletedInRange(books: IntRange): Int {
        var count = 0
        books.forEach { bookNumber ->
            count += getBook(bookNumber)?.first?.getCompletedChapters() ?: 0
        }
        return count
    }

    /**
     * Unlike booksCompletedInRange, this counts over the whole list with no template check.
     */
    fun getBooksCompleted(): Int {
        var count = 0
        bookStatus?.let {
            for (status in it) {
                if (status.completed == true) {
                    count += 1
                }
            }
        }
        return count
    }

    fun percentageComplete(): Double {
        // A completed value of null or true reports 100%. A bookCount of 0 also returns 1.0
        // instead of dividing by zero. Otherwise, 33 of 66 books gives 0.5.
        return if (completed != false || bookCount == 0) {
            1.0
        } else {
            val booksCompleted = getBooksCompleted()
            booksCompleted.toDouble() / bookCount
        }
    }
}
