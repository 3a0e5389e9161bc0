/*
 * Retrofit interface for auth, catalog, favorites, booking, host booking status, chat and
 * notifications, with every call a suspend function returning a parsed model. Paths have no
 * leading slash, so they resolve against the base URL's own path rather than its root. Login and
 * register are the only paths that AuthInterceptor sends without a token header.
 */
package ru.belvevia.app.data.api

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import ru.belvevia.app.data.model.AuthResponse
import ru.belvevia.app.data.model.AvailabilityCheckResponse
import ru.belvevia.app.data.model.BookingCreateResponse
import ru.belvevia.app.data.model.ChatResponse
import ru.belvevia.app.data.model.FavoritesResponse
import ru.belvevia.app.data.model.HostOverview
import ru.belvevia.app.data.model.ListingsResponse
import ru.belvevia.app.data.model.Me
import ru.belvevia.app.data.model.MyBookingsResponse
import ru.belvevia.app.data.model.NotificationsResponse
import ru.belvevia.app.data.model.PropertyDetail
import ru.belvevia.app.data.model.SendResponse
import ru.belvevia.app.data.model.SimpleResponse
import ru.belvevia.app.data.model.StatusChangeResponse
import ru.belvevia.app.data.model.ThreadsResponse

/** Эндпоинты сервера. Paths относительно base URL. */
interface KratApi {

    // ── Auth / аккаунт ──
    @POST("api/auth/login/")
    suspend fun login(@Body body: LoginBody): AuthResponse

    /**
     * This path must still end with the suffix AuthInterceptor checks, otherwise a stored token
     * would be attached to registration too.
     */
    @POST("api/auth/register/")
    suspend fun register(@Body body: RegisterBody): AuthResponse

    /**
     * It depends on the token header added by AuthInterceptor, so without a stored token it is
     * sent unauthenticated.
     */
    @GET("api/me/")
    suspend fun me(): Me

    // ── Каталог ──
    @GET("api/listings/")
    suspend fun listings(
        @Query("city") city: String? = null,
        @Query("type") type: String? = null,
        @Query("guests") guests: String? = null,
        @Query("price_min") priceMin: String? = null,
        @Query("price_max") priceMax: String? = null,
        @Query("q") q: String? = null,
        @Query("instant") instant: String? = null,
        @Query("sale") sale: String? = null,
        @Query("sort") sort: String? = "rating",
        @Query("limit") limit: Int = 40,
    ): ListingsResponse

    /** Карточка объекта. */
    @GET("api/object/{slug}/")
    suspend fun property(@Path("slug") slug: String): PropertyDetail

    // ── Избранное / переключение ──
    @GET("api/favorites/")
    suspend fun favorites(): FavoritesResponse

    @POST("api/rt/fav/{slug}/")
    suspend fun toggleFavorite(@Path("slug") slug: String): SimpleResponse

    // ── Бронирование ──
    @POST("api/object/{slug}/book-json/")
    suspend fun createBooking(@Path("slug") slug: String, @Body body: BookingBody): BookingCreateResponse

    /**
     * Both dates are required query strings sent exactly as given, unlike the listings filters,
     * where Retrofit drops any parameter passed as null.
     */
    @GET("api/object/{slug}/availability/")
    suspend fun availability(
        @Path("slug") slug: String,
        @Query("check_in") checkIn: String,
        @Query("check_out") checkOut: String,
    ): AvailabilityCheckResponse

    // ── Брони клиента / владельца ──
    @GET("api/my-bookings/")
    suspend fun myBookings(): MyBookingsResponse

    @GET("api/host-overview/")
    suspend fun hostOverview(): HostOverview

    @FormUrlEncoded
    @POST("api/booking/{id}/status/")
    suspend fun setBookingStatus(@Path("id") id: Int, @Field("status") status: String): StatusChangeResponse

    // ── Чат ──
    @GET("api/threads/")
    suspend fun threads(): ThreadsResponse

    /**
     * The since value is required here, while notifications defaults its own since to 0.
     */
    @GET("api/rt/chat/{threadId}/")
    suspend fun chat(@Path("threadId") threadId: Int, @Query("since") since: Int): ChatResponse

    /**
     * Both thread_id and text are sent as form fields in one url-encoded body.
     */
    @FormUrlEncoded
    @POST("api/rt/chat/send/")
    suspend fun sendMessage(@Field("thread_id") threadId: Int, @Field("text") text: String): SendResponse

    /**
     * Only thread_id is sent, with no message text.
     */
    @FormUrlEncoded
    @POST("api/rt/chat/typing/")
    suspend fun typing(@Field("thread_id") threadId: Int): SimpleResponse

    // ── Уведомления ──
    @GET("api/rt/notifications/")
    suspend fun notifications(@Query("since") since: Int = 0): NotificationsResponse
}
