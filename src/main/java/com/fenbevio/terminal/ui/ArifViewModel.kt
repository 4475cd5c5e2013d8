/*
 * Holds the quiz screen's whole state in one immutable Ui snapshot, exposed as a StateFlow and
 * changed only through copy-based updates. On creation it loads exams from ArifApi off the main
 * thread. start builds a shuffled deck of cards from them, and pick, next and prev walk that deck
 * while recording one answer per card index. ask sends free text to api.chat, tied to the current
 * card's exam during a quiz. A per-second countdown in askWait blocks further questions until it
 * reaches zero.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.net.ArifApi
import com.fenbevio.terminal.net.ArifExam
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ArifViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every field has a default, so Ui() is the initial loading state. answers is keyed by deck
     * index, so each mark belongs to a position in the current deck and is cleared whenever start
     * builds a new deck.
     */
    data class Ui(
        val loading: Boolean = true,
        val failed: Boolean = false,
        val status: String = "Sorular yükleniyor…",
        val notice: String = "",
        val exams: List<ArifExam> = emptyList(),
        val filter: String = "",
        val pane: ArifPane = ArifPane.Setup,
        val deck: List<QuizCard> = emptyList(),
        val index: Int = 0,
        val correctCount: Int = 0,
        val answers: Map<Int, AnswerMark> = emptyMap(),
        val trainingKey: String = "mix",
        val askText: String = "",
        val asking: Boolean = false,
        val askWait: Int = 0,
        val chatOpen: Boolean = false,
        val chatUser: String = "",
        val chatAnswer: String = "",
        val chatImages: List<String> = emptyList(),
        val zoom: String? = null,
    )

    private val api = ArifApi()
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /**
     * At most one countdown runs, because startWait cancels this job before launching another.
     */
    private var waitJob: Job? = null
    /**
     * Each ask increments this counter, and a reply is applied only if the counter still equals
     * the value captured when that question was sent.
     */
    private var askGen = 0

    init {
        reload()
    }

    fun reload() {
        viewModelScope.launch {
            // Resets the pane to Setup before loading, so any quiz in progress is left.
            _ui.update { it.copy(loading = true, failed = false, status = "Sorular yükleniyor…", notice = "", pane = ArifPane.Setup) }
            val loaded = withContext(Dispatchers.IO) { runCatching { api.loadExams() } }
            // The two calls run one after the other. A failure here becomes 0, so no countdown
            // starts.
            val wait = withContext(Dispatchers.IO) { runCatching { api.askWait() }.getOrDefault(0) }
            val exams = loaded.getOrNull()
            // An empty list counts as failure. With no exception, e is null and the generic
            // message is shown; other errors show their own message only when it is not blank.
            if (exams.isNullOrEmpty()) {
                val e = loaded.exceptionOrNull()
                val msg = if (e is IOException) "İnternet bağlantısı gerekli." else (e?.message?.takeIf { it.isNotBlank() } ?: "Sorular yüklenemedi.")
                _ui.update { it.copy(loading = false, failed = true, status = msg, exams = emptyList()) }
            } else {
                _ui.update { it.copy(loading = false, failed = false, status = "", exams = exams) }
            }
            // A server wait of 12, for example, sets askWait to 12 and counts it down to 0 over
            // about 12 seconds.
            if (wait > 0) startWait(wait)
        }
    }

    fun setFilter(value: String) = _ui.update { it.copy(filter = value, notice = "") }

    fun start(key: String) {
        val exams = _ui.value.exams
        // The key "mix" takes every exam. Any other key is compared with activityId as a string,
        // so an unmatched key gives an empty deck.
        val list = if (key == "mix") exams else exams.filter { it.activityId.toString() == key }
        // Options are shuffled per card and then the whole deck is shuffled, so every call, again
        // included, gives a new order.
        val deck = list.flatMap { ex ->
            ex.questions.map { q -> QuizCard(ex, q, q.options.shuffled()) }
        }.shuffled()
        // The previous deck, index and answers stay untouched; only the notice and pane change.
        if (deck.isEmpty()) {
            _ui.update { it.copy(notice = "Bu eğitim için soru bulunamadı.", pane = ArifPane.Setup) }
            return
        }
        _ui.update { it.copy(notice = "", pane = ArifPane.Quiz, deck = deck, index = 0, correctCount = 0, answers = emptyMap(), trainingKey = key) }
    }

    fun toSetup() = _ui.update { it.copy(notice = "", pane = ArifPane.Setup) }

    fun pick(optionId: String) {
        val s = _ui.value
        // Only the first pick on a card counts, so correctCount cannot be raised twice for one
        // card.
        if (s.pane != ArifPane.Quiz || s.answers.containsKey(s.index)) return
        val card = s.deck.getOrNull(s.index) ?: return
        val opt = card.options.firstOrNull { it.id == optionId } ?: return
        _ui.update {
            it.copy(
                correctCount = it.correctCount + if (opt.isCorrect) 1 else 0,
                answers = it.answers + (it.index to AnswerMark(optionId, opt.isCorrect)),
            )
        }
    }

    fun next() {
        val s = _ui.value
        val card = s.deck.getOrNull(s.index) ?: return
        // A card with no options can be passed without an answer; any other card must be answered
        // first.
        val locked = s.answers.containsKey(s.index) || card.options.isEmpty()
        if (!locked) return
        // On the last card the pane switches to Done instead of moving the index past the end of
        // the deck.
        if (s.index + 1 >= s.deck.size) {
            _ui.update { it.copy(pane = ArifPane.Done) }
        } else {
            _ui.update { it.copy(index = it.index + 1) }
        }
    }

    fun prev() {
        if (_ui.value.index <= 0) return
        _ui.update { it.copy(index = it.index - 1) }
    }

    /**
     * Rebuilds the deck for the same training with a fresh shuffle and a zero score.
     */
    fun again() = start(_ui.value.trainingKey)

    fun setAsk(value: String) = _ui.update { it.copy(askText = value) }

    fun ask() {
        val s = _ui.value
        val q = s.askText.trim()
        // Blocked while a reply is pending or while the countdown is above zero.
        if (q.isEmpty() || s.asking || s.askWait > 0) return
        // Outside Quiz and Done the question is not tied to any exam, and activityId is null.
        val activityId = if (s.pane == ArifPane.Quiz || s.pane == ArifPane.Done)
            s.deck.getOrNull(s.index)?.exam?.activityId else null
        askGen++
        val gen = askGen
        // The 30-second countdown starts when the question is sent, not when the reply arrives.
        startWait(30)
        _ui.update { it.copy(asking = true, askText = "", chatOpen = true, chatUser = q, chatAnswer = "Bakıyorum…", chatImages = emptyList()) }
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) { runCatching { api.chat(q, activityId) } }
            // A newer question was sent meanwhile; drop this reply.
            if (gen != askGen) return@launch
            res.fold(
                onSuccess = { r ->
                    if (r == null) {
                        _ui.update { it.copy(asking = false, chatAnswer = "Sunucuya ulaşılamadı.", chatImages = emptyList()) }
                    } else {
                        // A 429 reply restarts the countdown with the server's wait, or with 30
                        // when the server gives none.
                        if (r.code == 429) startWait(r.wait ?: 30)
                        // The answer text wins over the error text.
                        val txt = r.answer ?: r.error ?: "Cevap alınamadı."
                        _ui.update { it.copy(asking = false, chatAnswer = txt, chatImages = r.images) }
                    }
                },
                onFailure = {
                    _ui.update { it.copy(asking = false, chatAnswer = "Sunucuya ulaşılamadı.", chatImages = emptyList()) }
                },
            )
        }
    }

    fun closeChat() = _ui.update { it.copy(chatOpen = false) }

    fun setZoom(url: String?) = _ui.update { it.copy(zoom = url) }

    /**
     * Negative input is coerced to 0, which clears askWait without launching a job. An input of 3
     * shows 3, 2, 1, 0, one step per second.
     */
    private fun startWait(seconds: Int) {
        waitJob?.cancel()
        var left = seconds.coerceAtLeast(0)
        _ui.update { it.copy(askWait = left) }
        if (left == 0) return
        waitJob = viewModelScope.launch {
            while (left > 0) {
                delay(1000)
                left--
                _ui.update { it.copy(askWait = left.coerceAtLeast(0)) }
            }
        }
    }
}
