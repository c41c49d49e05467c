// Stand-in for the Fenvolia portal server (the real one can't be had here): in-memory, for tests and local runs.
package com.fenvolia.portal

import org.json.JSONObject

/** The password every seeded account takes: the one FenvoliaStore.login sends for demo sign-in. */
const val SEED_PASSWORD = "Fenvolia1"

/**
 * Seed state: the users and listings the app ships in data/DemoData.kt (same ids, phones and
 * fields, nothing more), written in the wire shape that ContourClient's parsers read. Maria and
 * Dmitry signed up with Olga's referral code, as the portal keeps it after registration.
 */
object Seed {
    fun users(): List<JSONObject> = listOf(
        user("ivan", "Иван Петров", "Иван", "Москва", "+7 903 222-11-00", "men/75", 4.7, 0.0,
            "В поиске велосипеда на выходные.", "pending"),
        user("alexey", "Алексей Иванов", "Алексей", "Москва", "+7 900 123-45-67", "men/32", 4.9, 4.8,
            "Сдаю вещи в аренду с 2020 года.", "verified"),
        user("maria", "Мария Коваль", "Мария", "Москва", "+7 916 555-44-33", "women/44", 4.8, 4.9,
            "Фотограф. Иногда сдаю технику.", "verified").put("referredBy", "OLGA"),
        user("dmitry", "Дмитрий Орлов", "Дмитрий", "Казань", "+7 917 100-20-30", "men/22", 4.4, 0.0, "", "pending").put("referredBy", "OLGA"),
        user("olga", "Ольга Кузнецова", "Ольга", "Санкт-Петербург", "+7 921 777-88-99", "women/68", 4.6, 4.5, "", "verified"),
        user("admin", "Администратор", "Админ", "Москва", "+7 495 000-00-01", "women/12", 5.0, 5.0,
            "Команда FENVOLIA", "verified").put("isAdmin", true),
    )

    fun listings(): List<JSONObject> = listOf(
        listing("trek-marlin-7", "Горный велосипед Trek Marlin 7", "transport", "Велосипеды", "Trek", "Marlin 7",
            900.0, 8000.0, "Арбат", 0.8, 4.9, 132, "1576435728678-68d0fbf94e91", "alexey",
            "Trek Marlin 7 — надёжный горный велосипед для города и бездорожья. Шлем, замок и насос в комплекте.",
            listOf("Минимум 1 день", "Залог 8 000 ₽", "Шлем обязателен"), listOf("2026-09-12", "2026-09-13"), true),
        listing("makita-18v", "Дрель аккумуляторная Makita 18V", "tools", "Инструменты", "Makita", "DHP485",
            500.0, 0.0, "Хамовники", 1.6, 4.8, 86, "1504148455328-c376907d081c", "alexey",
            "Ударная дрель-шуруповёрт Makita 18V. Два аккумулятора, зарядка, набор бит.",
            listOf("Залог 3 000 ₽", "Возврат в чистом виде")),
        listing("sony-a7iii", "Камера Sony A7 III", "tech", "Фототехника", "Sony", "A7 III",
            1200.0, 25000.0, "Арбат", 0.5, 4.9, 64, "1516035069371-29a1b244cc32", "maria",
            "Полнокадровая Sony A7 III с объективом 28–70. Для съёмки мероприятий и путешествий.",
            listOf("Залог 25 000 ₽", "Возраст 21+"), featured = true),
        listing("quechua-4", "Палатка 4-местная Quechua", "tourism", "Палатки", "Quechua", "Arpenaz 4",
            700.0, 0.0, "Сокольники", 4.2, 4.7, 41, "1478131143081-80f7f84ca84d", "alexey",
            "Просторная 4-местная палатка Quechua, водонепроницаемость 2000 мм.",
            listOf("Минимум 2 дня", "Вернуть сухой")),
        listing("xiaomi-m365", "Электросамокат Xiaomi M365", "transport", "Скутеры", "Xiaomi", "M365",
            800.0, 0.0, "Пресня", 2.1, 4.6, 38, "1558981403-c5f9899a28bc", "olga",
            "Городской электросамокат Xiaomi. Запас хода около 25 км.",
            listOf("Шлем обязателен", "Нельзя по трассе")),
        listing("dji-mini-3", "Дрон DJI Mini 3", "tech", "Дроны", "DJI", "Mini 3",
            1600.0, 0.0, "Хамовники", 0.4, 4.9, 51, "1473968512647-3e447244af8f", "maria",
            "Лёгкий дрон DJI Mini 3 для аэросъёмки. Пульт и запасной аккумулятор в комплекте.",
            listOf("Только при хорошей погоде", "Залог 20 000 ₽"), featured = true),
        listing("fender-strat", "Гитара Fender Stratocaster", "music", "Гитары", "Fender", "Player Strat",
            1100.0, 0.0, "Тверской", 1.1, 4.9, 22, "1510915361894-db8b60106cb1", "alexey",
            "Fender Player Stratocaster, чехол и кабель в комплекте.",
            listOf("Не выносить на улицу без чехла")),
        listing("trek-precaliber", "Велосипед детский Trek Precaliber", "transport", "Велосипеды", "Trek", "Precaliber 24",
            600.0, 0.0, "Замоскворечье", 2.4, 4.8, 22, "1571068316344-75bc76f77890", "maria",
            "Детский велосипед Trek Precaliber 24\" для ребёнка 8–12 лет.",
            listOf("Только с шлемом", "Сопровождение взрослого")),
    )

    private fun user(
        id: String, name: String, first: String, city: String, phone: String, portrait: String,
        renterRating: Double, landlordRating: Double, bio: String, kyc: String,
    ): JSONObject = obj(
        "id" to id, "name" to name, "firstName" to first, "city" to city, "phone" to phone,
        "avatar" to "https://randomuser.me/api/portraits/$portrait.jpg", "bio" to bio, "kyc" to kyc,
        "renterRating" to renterRating, "landlordRating" to landlordRating,
    )

    private fun listing(
        id: String, title: String, category: String, sub: String, brand: String, model: String,
        price: Double, deposit: Double, district: String, distance: Double, rating: Double, reviews: Int,
        photo: String, owner: String, description: String, terms: List<String>,
        closed: List<String> = emptyList(), featured: Boolean = false,
    ): JSONObject {
        val image = "https://images.unsplash.com/photo-$photo?auto=format&fit=crop&w=1400&q=80"
        return obj(
            "id" to id, "title" to title, "category" to category, "subcategory" to sub, "brand" to brand,
            "model" to model, "pricePerDay" to price, "deposit" to deposit, "currency" to "RUB",
            "city" to "Москва", "district" to district, "distanceKm" to distance, "rating" to rating,
            "reviewsCount" to reviews, "image" to image, "images" to listOf(image), "ownerId" to owner,
            "description" to description, "terms" to terms, "unavailableDates" to closed,
            "boosted" to featured, "status" to "active", "available" to true, "views" to 0,
        )
    }
}
