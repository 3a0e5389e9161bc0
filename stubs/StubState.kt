/*
 * The backend replacement's state and rules (stand-in for the real server; see KratStub.kt):
 * users, listings, bookings, favourites, chats and notifications, all in memory, with seed data.
 */
package stubs

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import ru.belvevia.app.data.api.BookingBody
import ru.belvevia.app.data.model.AuthResponse
import ru.belvevia.app.data.model.AvailabilityCheckResponse
import ru.belvevia.app.data.model.Booking
import ru.belvevia.app.data.model.BookingCreateResponse
import ru.belvevia.app.data.model.ChatMessageDto
import ru.belvevia.app.data.model.ChatResponse
import ru.belvevia.app.data.model.FavoriteItem
import ru.belvevia.app.data.model.FavoritesResponse
import ru.belvevia.app.data.model.HostInfo
import ru.belvevia.app.data.model.HostOverview
import ru.belvevia.app.data.model.HostProperty
import ru.belvevia.app.data.model.HostStats
import ru.belvevia.app.data.model.Listing
import ru.belvevia.app.data.model.ListingsResponse
import ru.belvevia.app.data.model.Me
import ru.belvevia.app.data.model.MyBookingsResponse
import ru.belvevia.app.data.model.NotificationItem
import ru.belvevia.app.data.model.NotificationsResponse
import ru.belvevia.app.data.model.PropertyDetail
import ru.belvevia.app.data.model.ReviewItem
import ru.belvevia.app.data.model.SendResponse
import ru.belvevia.app.data.model.SimpleResponse
import ru.belvevia.app.data.model.StatusChangeResponse
import ru.belvevia.app.data.model.ThreadItem
import ru.belvevia.app.data.model.ThreadsResponse

/** Callers hold the lock (KratStub synchronizes on this object). */
class StubState {
    class User(val id: Int, val username: String, val password: String, val firstName: String = "", val email: String = "", val joined: Int = 2024)
    class Prop(
        val id: Int, val slug: String, val title: String, val city: String, val type: String, val address: String,
        val metro: String?, val priceNight: Int, val discount: Int, val instant: Boolean, val cover: String?,
        val guestsMax: Int, val bedrooms: Int, val beds: Int, val area: Int?, val minNights: Int, val maxNights: Int,
        val amenities: List<String>, val description: String, val hostId: Int, val cleaningFee: Int = 500,
    ) {
        val priceNow get() = priceNight * (100 - discount) / 100
        var views = 0
    }
    class Review(val propId: Int, val author: String, val rating: Int, val text: String, val reply: String, val at: Long)
    class Book(
        val id: Int, val code: String, val prop: Prop, val guestId: Int, val checkIn: LocalDate, val checkOut: LocalDate,
        val guests: Int, val total: Int, var status: String, val name: String, val phone: String, val comment: String,
    )
    class Thread(val id: Int, val prop: Prop, val guestId: Int, val hostId: Int) {
        val read = mutableMapOf<Int, Int>()
        val typingAt = mutableMapOf<Int, Long>()
    }
    class Message(val id: Int, val threadId: Int, val senderId: Int, val text: String, val at: Long)
    class Notice(val id: Int, val userId: Int, val kind: String, val title: String, val body: String, val url: String, val at: Long)

    val users = mutableListOf<User>()
    val props = mutableListOf<Prop>()
    val reviews = mutableListOf<Review>()
    val bookings = mutableListOf<Book>()
    val threads = mutableListOf<Thread>()
    val messages = mutableListOf<Message>()
    val notices = mutableListOf<Notice>()
    private val tokens = mutableMapOf<String, Int>()
    private val favs = mutableSetOf<Pair<Int, String>>()
    private var seq = 1000
    private fun next() = ++seq
    private fun now() = System.currentTimeMillis() / 1000

    // ── auth ──
    fun userFor(header: String?): User =
        tokens[header?.removePrefix("Token ")?.trim()]?.let { id -> users.first { it.id == id } } ?: throw HttpError(401, "auth")

    private fun session(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }
        .let { AuthResponse(ok = true, token = it, username = u.username, firstName = u.firstName) }

    fun login(username: String, password: String): AuthResponse {
        if (username.isBlank() || password.isEmpty()) return AuthResponse(error = "missing_fields")
        val u = users.firstOrNull { it.username == username && it.password == password } ?: return AuthResponse(error = "bad_credentials")
        return session(u)
    }

    fun register(username: String, password: String): AuthResponse = when {
        username.isBlank() || password.isEmpty() -> AuthResponse(error = "missing_fields")
        users.any { it.username.equals(username, ignoreCase = true) } -> AuthResponse(error = "exists")
        username.length < 3 || password.length < 6 -> AuthResponse(error = "weak")
        else -> session(User(next(), username, password).also { users += it })
    }

    fun me(u: User): Me {
        val mine = props.filter { it.hostId == u.id }
        return Me(
            ok = true, username = u.username, firstName = u.firstName, email = u.email,
            unreadChat = threads.filter { u.id == it.guestId || u.id == it.hostId }.sumOf { unread(it, u) },
            unreadNotif = notices.count { it.userId == u.id },
            favorites = favs.count { it.first == u.id },
            pendingHost = bookings.count { it.prop.hostId == u.id && it.status == "pending" },
            properties = mine.size, isHost = mine.isNotEmpty(),
        )
    }

    // ── catalog ──
    private fun rating(p: Prop) = reviews.filter { it.propId == p.id }.map { it.rating }.average().let { if (it.isNaN()) 0.0 else Math.round(it * 10) / 10.0 }
    private fun reviewCount(p: Prop) = reviews.count { it.propId == p.id }
    private fun host(p: Prop) = users.first { it.id == p.hostId }
    private fun prop(slug: String) = props.firstOrNull { it.slug == slug } ?: throw HttpError(404, "not_found")

    private fun listing(p: Prop) = Listing(
        id = p.id, slug = p.slug, title = p.title, city = p.city, type = p.type, typeLabel = TYPES.getValue(p.type),
        priceNight = p.priceNight, priceNow = p.priceNow, discount = p.discount, rating = rating(p), reviews = reviewCount(p),
        guestsMax = p.guestsMax, bedrooms = p.bedrooms, beds = p.beds, bathrooms = 1, area = p.area, metro = p.metro,
        instantBook = p.instant, cover = p.cover, host = host(p).username,
    )

    fun listings(q: Map<String, String>): ListingsResponse {
        val text = q["q"]?.lowercase()
        var found = props.filter { p ->
            (q["city"] == null || p.city == q["city"]) && (q["type"] == null || p.type == q["type"]) &&
                (q["guests"]?.toIntOrNull()?.let { it <= p.guestsMax } ?: true) &&
                (q["price_min"]?.toIntOrNull()?.let { p.priceNow >= it } ?: true) &&
                (q["price_max"]?.toIntOrNull()?.let { p.priceNow <= it } ?: true) &&
                (text == null || listOf(p.title, p.city, p.address).any { it.lowercase().contains(text) }) &&
                (q["instant"] != "1" || p.instant) && (q["sale"] != "1" || p.discount > 0)
        }
        found = when (q["sort"]) {
            "price" -> found.sortedBy { it.priceNow }
            "price_desc" -> found.sortedByDescending { it.priceNow }
            "new" -> found.sortedByDescending { it.id }
            else -> found.sortedByDescending { rating(it) }
        }
        return ListingsResponse(ok = true, count = found.size, items = found.take(q["limit"]?.toIntOrNull() ?: 40).map(::listing))
    }

    /** Each night taken by a pending or confirmed booking. */
    private fun busy(p: Prop) = bookings.filter { it.prop === p && it.status in LIVE }
        .flatMap { b -> (0 until ChronoUnit.DAYS.between(b.checkIn, b.checkOut)).map { b.checkIn.plusDays(it) } }

    fun detail(slug: String): PropertyDetail {
        val p = prop(slug).apply { views++ }
        val h = host(p)
        return PropertyDetail(
            slug = p.slug, title = p.title, city = p.city, address = p.address, metro = p.metro, description = p.description,
            priceNight = p.priceNight, priceNow = p.priceNow, discount = p.discount, cleaningFee = p.cleaningFee,
            rating = rating(p), reviews = reviewCount(p), guestsMax = p.guestsMax, bedrooms = p.bedrooms, beds = p.beds,
            bathrooms = 1, area = p.area, instantBook = p.instant, amenities = p.amenities,
            images = listOfNotNull(p.cover), cover = p.cover, busyDates = busy(p).map { it.toString() }.distinct().sorted(),
            minNights = p.minNights, maxNights = p.maxNights, cancellationPolicy = "бесплатно за 3 дня до заезда",
            host = HostInfo(username = h.firstName.ifBlank { h.username }, joined = h.joined, verified = true, bio = "Отвечаю быстро"),
            reviewItems = reviews.filter { it.propId == p.id }.map { ReviewItem(it.author, it.rating, it.text, it.reply, it.at) },
            bookingsN = bookings.count { it.prop === p },
        )
    }

    // ── dates and prices ──
    private class Quote(val nights: Int, val base: Int, val longStay: Int, val promo: Int, val fee: Int) {
        val total get() = base - longStay - promo + fee
    }

    private fun dates(a: String, b: String): Pair<LocalDate, LocalDate>? =
        runCatching { LocalDate.parse(a) to LocalDate.parse(b) }.getOrNull()?.takeIf { it.second > it.first }

    private fun conflict(p: Prop, a: LocalDate, b: LocalDate) = bookings.any { it.prop === p && it.status in LIVE && it.checkIn < b && a < it.checkOut }

    /** Long stays (LONG_STAY_NIGHTS or more) get LONG_STAY_PERCENT off the nights. */
    private fun quote(p: Prop, a: LocalDate, b: LocalDate, promo: Int = 0): Quote {
        val nights = ChronoUnit.DAYS.between(a, b).toInt()
        val base = nights * p.priceNow
        val long = if (nights >= LONG_STAY_NIGHTS) base * LONG_STAY_PERCENT / 100 else 0
        return Quote(nights, base, long, (base - long) * promo / 100, p.cleaningFee)
    }

    fun availability(slug: String, checkIn: String, checkOut: String): AvailabilityCheckResponse {
        val p = prop(slug)
        val (a, b) = dates(checkIn, checkOut) ?: return AvailabilityCheckResponse(ok = false)
        val q = quote(p, a, b)
        val busy = conflict(p, a, b)
        return AvailabilityCheckResponse(
            ok = true, available = !busy, conflict = busy, nights = q.nights, priceNight = p.priceNow, base = q.base,
            longStayActive = q.longStay > 0, longStayDiscount = q.longStay, cleaningFee = q.fee, total = q.total,
        )
    }

    // ── bookings ──
    fun book(u: User, slug: String, body: BookingBody): BookingCreateResponse {
        val p = prop(slug)
        val (a, b) = dates(body.check_in, body.check_out) ?: return BookingCreateResponse(error = "bad_dates")
        val nights = ChronoUnit.DAYS.between(a, b)
        val promo = if (body.promo.isBlank()) 0 else PROMOS[body.promo.trim().uppercase()] ?: return BookingCreateResponse(error = "bad_promo")
        val error = when {
            nights < p.minNights -> "min_nights"
            p.maxNights > 0 && nights > p.maxNights -> "max_nights"
            body.guests < 1 || body.guests > p.guestsMax -> "too_many_guests"
            conflict(p, a, b) -> "busy"
            else -> null
        }
        if (error != null) return BookingCreateResponse(error = error)
        val id = next()
        val bk = Book(
            id, "BV-$id", p, u.id, a, b, body.guests, quote(p, a, b, promo).total, if (p.instant) "confirmed" else "pending",
            body.guest_name.ifBlank { u.firstName.ifBlank { u.username } }, body.guest_phone, body.comment,
        )
        bookings += bk
        if (threads.none { it.prop === p && it.guestId == u.id }) threads += Thread(next(), p, u.id, p.hostId)
        notify(p.hostId, "booking", "Новая заявка ${bk.code}", "${p.title}: ${a} – ${b}, гостей ${bk.guests}")
        return BookingCreateResponse(ok = true, id = id, code = bk.code, status = bk.status, statusLabel = LABELS.getValue(bk.status), total = bk.total, nights = nights.toInt())
    }

    private fun booking(b: Book, side: String) = Booking(
        id = b.id, code = b.code, side = side, slug = b.prop.slug, title = b.prop.title, city = b.prop.city, cover = b.prop.cover,
        checkIn = b.checkIn.toString(), checkOut = b.checkOut.toString(), guests = b.guests, total = b.total, status = b.status,
        statusLabel = LABELS.getValue(b.status), guestName = b.name, guestPhone = b.phone, comment = b.comment,
    )

    private fun hosted(u: User) = bookings.filter { it.prop.hostId == u.id }.sortedByDescending { it.id }

    fun myBookings(u: User) = MyBookingsResponse(
        ok = true,
        guest = bookings.filter { it.guestId == u.id }.sortedByDescending { it.id }.map { booking(it, "guest") },
        host = hosted(u).map { booking(it, "host") },
    )

    fun hostOverview(u: User): HostOverview {
        val mine = props.filter { it.hostId == u.id }
        val month = LocalDate.now().withDayOfMonth(1)
        val list = hosted(u)
        return HostOverview(
            ok = true, bookings = list.map { booking(it, "host") },
            properties = mine.map { p ->
                HostProperty(p.id, p.slug, p.title, p.city, p.priceNight, rating(p), p.views, cover = p.cover, bookingsN = bookings.count { it.prop === p })
            },
            stats = HostStats(
                revenueMonth = list.filter { it.status in PAID && !it.checkIn.isBefore(month) && it.checkIn.isBefore(month.plusMonths(1)) }.sumOf { it.total.toLong() },
                pending = list.count { it.status == "pending" }, active = list.count { it.status == "confirmed" }, properties = mine.size,
            ),
        )
    }

    /** The host confirms or cancels a pending booking and completes a confirmed one; the guest cancels their own. */
    fun setStatus(u: User, id: Int, status: String): StatusChangeResponse {
        val b = bookings.firstOrNull { it.id == id } ?: throw HttpError(404, "not_found")
        val asHost = b.prop.hostId == u.id
        val allowed = when {
            asHost && b.status == "pending" -> status in listOf("confirmed", "cancelled")
            asHost && b.status == "confirmed" -> status == "completed"
            b.guestId == u.id -> b.status in LIVE && status == "cancelled"
            else -> false
        }
        if (!allowed) return StatusChangeResponse(error = "not_allowed")
        b.status = status
        notify(if (asHost) b.guestId else b.prop.hostId, "status", "Бронь ${b.code}: ${LABELS.getValue(status).lowercase()}", b.prop.title)
        return StatusChangeResponse(ok = true, status = status, statusLabel = LABELS.getValue(status))
    }

    // ── favourites ──
    fun favorites(u: User) = FavoritesResponse(ok = true, items = props.filter { (u.id to it.slug) in favs }.map { p ->
        FavoriteItem(p.id, p.slug, p.title, p.city, TYPES.getValue(p.type), p.priceNight, p.priceNow, p.discount, rating(p), reviewCount(p), p.guestsMax, p.cover, p.instant)
    })

    fun toggleFavorite(u: User, slug: String): SimpleResponse {
        prop(slug)
        val key = u.id to slug
        val now = if (key in favs) { favs -= key; false } else { favs += key; true }
        return SimpleResponse(ok = true, fav = now)
    }

    // ── chats ──
    private fun thread(u: User, id: Int) = threads.firstOrNull { it.id == id && (u.id == it.guestId || u.id == it.hostId) } ?: throw HttpError(404, "not_found")
    private fun partnerOf(t: Thread, u: User) = if (u.id == t.guestId) t.hostId else t.guestId
    private fun unread(t: Thread, u: User) = messages.count { it.threadId == t.id && it.senderId != u.id && it.id > (t.read[u.id] ?: 0) }
    private fun dto(m: Message, u: User) = ChatMessageDto(m.id, m.text, m.senderId, HHMM.format(java.time.Instant.ofEpochSecond(m.at).atZone(ZoneId.systemDefault())), m.senderId == u.id)

    fun threads(u: User) = ThreadsResponse(ok = true, items = threads.filter { u.id == it.guestId || u.id == it.hostId }.map { t ->
        val last = messages.lastOrNull { it.threadId == t.id }
        val partner = users.first { it.id == partnerOf(t, u) }
        ThreadItem(t.id, t.prop.title, t.prop.slug, t.prop.cover, partner.firstName.ifBlank { partner.username }, last?.text ?: "", last?.at ?: 0, last?.senderId == u.id, unread(t, u))
    }.sortedByDescending { it.lastAt })

    fun chat(u: User, id: Int, since: Int): ChatResponse {
        val t = thread(u, id)
        val list = messages.filter { it.threadId == id && it.id > since }
        messages.lastOrNull { it.threadId == id }?.let { t.read[u.id] = it.id }
        val typing = (t.typingAt[partnerOf(t, u)] ?: 0L) > System.currentTimeMillis() - TYPING_MS
        return ChatResponse(ok = true, messages = list.map { dto(it, u) }, partnerTyping = typing)
    }

    fun send(u: User, id: Int, text: String): SendResponse {
        val t = thread(u, id)
        if (text.isBlank()) return SendResponse(ok = false)
        val m = Message(next(), id, u.id, text.trim(), now()).also { messages += it }
        t.typingAt.remove(u.id)
        t.read[u.id] = m.id
        return SendResponse(ok = true, message = dto(m, u))
    }

    fun typing(u: User, id: Int): SimpleResponse {
        thread(u, id).typingAt[u.id] = System.currentTimeMillis()
        return SimpleResponse(ok = true)
    }

    // ── notifications ──
    private fun notify(userId: Int, kind: String, title: String, body: String) {
        notices += Notice(next(), userId, kind, title, body, "/my-bookings/", now())
    }

    fun notifications(u: User, since: Int): NotificationsResponse {
        val mine = notices.filter { it.userId == u.id }
        return NotificationsResponse(
            ok = true, items = mine.filter { it.id > since }.sortedByDescending { it.id }.map { NotificationItem(it.id, it.kind, it.title, it.body, it.url, false, it.at) },
            unread = mine.size, lastId = mine.maxOfOrNull { it.id } ?: 0,
        )
    }

    init { seed() }

    /** Seed data; README lists it with the logins. */
    private fun seed() {
        val host = User(next(), "host", "host123", "Ирина", "host@example.org", 2021).also { users += it }
        val guest = User(next(), "guest", "guest123", "Павел", "guest@example.org").also { users += it }
        fun add(slug: String, title: String, city: String, type: String, address: String, metro: String?, price: Int, discount: Int,
                instant: Boolean, cover: Boolean, guests: Int, rooms: Int, area: Int?, min: Int, max: Int, vararg amenities: String) =
            Prop(next(), slug, title, city, type, address, metro, price, discount, instant, if (cover) "media/covers/$slug.png" else null,
                guests, rooms, rooms + 1, area, min, max, amenities.toList(), "$title — $address. Чисто, тихо, всё для жизни.", host.id).also { props += it }
        val loft = add("moscow-loft", "Лофт у Патриарших", "Москва", "apartment", "Малая Бронная, 20", "Пушкинская", 6000, 15, true, true, 4, 2, 54, 1, 0, "Wi‑Fi", "Кухня", "Кондиционер")
        val canal = add("spb-canal", "Студия на канале Грибоедова", "Санкт-Петербург", "studio", "наб. канала Грибоедова, 12", "Невский проспект", 4000, 0, false, true, 2, 1, 28, 2, 0, "Wi‑Fi", "Стиральная машина")
        add("sochi-house", "Дом у моря", "Сочи", "house", "ул. Приморская, 5", null, 10000, 10, true, false, 6, 3, 120, 3, 14, "Wi‑Fi", "Парковка", "Мангал")
        add("kazan-hotel", "Номер в отеле на Баумана", "Казань", "hotel", "ул. Баумана, 44", "Кремлёвская", 4300, 0, true, true, 2, 1, 22, 1, 0, "Wi‑Fi", "Завтрак")
        add("kaluga-guest", "Гостевой дом в Калуге", "Калуга", "guest", "ул. Садовая, 8", null, 3200, 20, false, false, 5, 2, 70, 2, 0, "Парковка", "Баня")
        add("nn-room", "Комната у Кремля", "Нижний Новгород", "room", "ул. Рождественская, 3", "Горьковская", 1800, 0, false, false, 1, 1, 14, 1, 0, "Wi‑Fi")
        val day = 86_400L
        reviews += Review(loft.id, "Анна", 5, "Отличная квартира, хозяйка на связи.", "Спасибо, приезжайте ещё!", now() - 30 * day)
        reviews += Review(loft.id, "Олег", 4, "Шумно ночью, но место прекрасное.", "", now() - 12 * day)
        reviews += Review(canal.id, "Мария", 5, "Вид на канал — мечта.", "", now() - 5 * day)
        val start = LocalDate.now().plusDays(10)
        book(guest, canal.slug, BookingBody(start.toString(), start.plusDays(3).toString(), 2, "Павел", "+7 900 000-00-00"))
        bookings.last().status = "confirmed"
        val later = LocalDate.now().plusDays(20)
        book(guest, "kaluga-guest", BookingBody(later.toString(), later.plusDays(3).toString(), 3, "Павел", "+7 900 000-00-00", "Приедем к вечеру"))
    }

    companion object {
        val TYPES = mapOf("apartment" to "Квартира", "hotel" to "Отель", "guest" to "Гостевой дом", "room" to "Комната", "house" to "Дом", "studio" to "Студия")
        val LABELS = mapOf("pending" to "Ожидает подтверждения", "confirmed" to "Подтверждена", "cancelled" to "Отменена", "completed" to "Завершена")
        val LIVE = setOf("pending", "confirmed")
        val PAID = setOf("confirmed", "completed")
        val PROMOS = mapOf("WELCOME10" to 10, "BELVEVIA5" to 5)
        const val LONG_STAY_NIGHTS = 7
        const val LONG_STAY_PERCENT = 10
        const val TYPING_MS = 4_000L
        val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}
