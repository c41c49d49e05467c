/*
 * Keeps a fixed set of sample users and rental listings in memory, linked only by string ids. A
 * listing names its owner through ownerId. Searching users for that id gives the owner's profile,
 * kyc status and ratings. Both values are read-only Lists, built once when the object is first
 * accessed and then shared by every caller. Changing the data means building new lists rather than
 * mutating these ones. Nothing here looks up, checks or validates anything, so the two lists stay
 * consistent only through the literal values written below, kept in declaration order.
 */
package com.fenvolia.app.data

/**
 * Category values are lowercase keys such as transport, tools, tech, tourism and music, while
 * subcategory, title, terms and the user text fields are Russian display strings, so matching on
 * category needs these exact keys. Only trek-marlin-7 and sony-a7iii pass deposit, and only
 * trek-marlin-7 passes unavailableDates; every other listing takes the Listing defaults. For
 * example, trek-marlin-7 has ownerId alexey, which resolves to the second user, a Verified
 * landlord rated 4.8. ivan, dmitry and admin own no listing here. avatar and image hold remote
 * addresses that must be fetched before they can be shown.
 */
object DemoData {
    /**
     * User ids are short slugs that listings refer to by value in ownerId. Renaming or duplicating
     * an id changes which user a listing resolves to. In this data every Pending user has
     * landlordRating 0.0 and every Verified user a positive score up to 5.0. New entries should follow
     * that pairing so the two fields stay consistent. The admin entry is the only one that sets
     * isAdmin = true. bio may be an empty string, as for dmitry and olga, so callers must
     * handle blank text.
     */
    val users = listOf(
        User(
            id = "ivan",
            name = "Иван Петров",
            firstName = "Иван",
            city = "Москва",
            phone = "+7 903 222-11-00",
            avatar = "https://randomuser.me/api/portraits/men/75.jpg",
            renterRating = 4.7,
            bio = "В поиске велосипеда на выходные.",
            kyc = KycStatus.Pending,
            landlordRating = 0.0,
            blurb = "Арендатор. Бронирует юниты Алексея и Марии."
        ),
        User(
            id = "alexey",
            name = "Алексей Иванов",
            firstName = "Алексей",
            city = "Москва",
            phone = "+7 900 123-45-67",
            avatar = "https://randomuser.me/api/portraits/men/32.jpg",
            renterRating = 4.9,
            bio = "Сдаю вещи в аренду с 2020 года.",
            kyc = KycStatus.Verified,
            landlordRating = 4.8,
            blurb = "Арендодатель. Trek, Makita, подтверждает заявки."
        ),
        User(
            id = "maria",
            name = "Мария Коваль",
            firstName = "Мария",
            city = "Москва",
            phone = "+7 916 555-44-33",
            avatar = "https://randomuser.me/api/portraits/women/44.jpg",
            renterRating = 4.8,
            bio = "Фотограф. Иногда сдаю технику.",
            kyc = KycStatus.Verified,
            landlordRating = 4.9,
            blurb = "Фотограф. Сдаёт Sony A7 III."
        ),
        User(
            id = "dmitry",
            name = "Дмитрий Орлов",
            firstName = "Дмитрий",
            city = "Казань",
            phone = "+7 917 100-20-30",
            avatar = "https://randomuser.me/api/portraits/men/22.jpg",
            renterRating = 4.4,
            bio = "",
            kyc = KycStatus.Pending,
            landlordRating = 0.0,
            blurb = "Казань. KYC не подтверждён."
        ),
        User(
            id = "olga",
            name = "Ольга Кузнецова",
            firstName = "Ольга",
            city = "Санкт-Петербург",
            phone = "+7 921 777-88-99",
            avatar = "https://randomuser.me/api/portraits/women/68.jpg",
            renterRating = 4.6,
            bio = "",
            kyc = KycStatus.Verified,
            landlordRating = 4.5,
            blurb = "Санкт-Петербург. Свои объявления и аренды."
        ),
        User(
            id = "admin",
            name = "Администратор",
            firstName = "Админ",
            city = "Москва",
            phone = "+7 495 000-00-01",
            avatar = "https://randomuser.me/api/portraits/women/12.jpg",
            renterRating = 5.0,
            bio = "Команда FENVOLIA",
            kyc = KycStatus.Verified,
            landlordRating = 5.0,
            isAdmin = true,
            blurb = "Админ-панель: модерация и KYC."
        )
    )

    /**
     * Each listing's ownerId must match the id of an entry in users. Here alexey owns four
     * listings, maria three and olga one. Listings with no deposit argument rely on the Listing
     * default for that field. The amounts written in terms are display text only and are
     * never read back into deposit. unavailableDates are ISO yyyy-MM-dd strings, so plain string order
     * is also date order. Only three entries set boosted = true.
     */
    val listings = listOf(
        Listing(
            id = "trek-marlin-7",
            title = "Горный велосипед Trek Marlin 7",
            category = "transport",
            subcategory = "Велосипеды",
            brand = "Trek",
            model = "Marlin 7",
            pricePerDay = 900.0,
            deposit = 8000.0,
            city = "Москва",
            district = "Арбат",
            distanceKm = 0.8,
            rating = 4.9,
            reviewsCount = 132,
            image = "https://images.unsplash.com/photo-1576435728678-68d0fbf94e91?auto=format&fit=crop&w=1400&q=80",
            ownerId = "alexey",
            description = "Trek Marlin 7 — надёжный горный велосипед для города и бездорожья. Шлем, замок и насос в комплекте.",
            terms = listOf("Минимум 1 день", "Залог 8 000 ₽", "Шлем обязателен"),
            unavailableDates = listOf("2026-09-12", "2026-09-13"),
            boosted = true
        ),
        Listing(
            id = "makita-18v",
            title = "Дрель аккумуляторная Makita 18V",
            category = "tools",
            subcategory = "Инструменты",
            brand = "Makita",
            model = "DHP485",
            pricePerDay = 500.0,
            city = "Москва",
            district = "Хамовники",
            distanceKm = 1.6,
            rating = 4.8,
            reviewsCount = 86,
            image = "https://images.unsplash.com/photo-1504148455328-c376907d081c?auto=format&fit=crop&w=1400&q=80",
            ownerId = "alexey",
            description = "Ударная дрель-шуруповёрт Makita 18V. Два аккумулятора, зарядка, набор бит."
            ,terms = listOf("Залог 3 000 ₽", "Возврат в чистом виде")
        ),
        Listing(
            id = "sony-a7iii",
            title = "Камера Sony A7 III",
            category = "tech",
            subcategory = "Фототехника",
            brand = "Sony",
            model = "A7 III",
            pricePerDay = 1200.0,
            deposit = 25000.0,
            city = "Москва",
            district = "Арбат",
            distanceKm = 0.5,
            rating = 4.9,
            reviewsCount = 64,
            image = "https://images.unsplash.com/photo-1516035069371-29a1b244cc32?auto=format&fit=crop&w=1400&q=80",
            ownerId = "maria",
            description = "Полнокадровая Sony A7 III с объективом 28–70. Для съёмки мероприятий и путешествий.",
            terms = listOf("Залог 25 000 ₽", "Возраст 21+"),
            boosted = true
        ),
        Listing(
            id = "quechua-4",
            title = "Палатка 4-местная Quechua",
            category = "tourism",
            subcategory = "Палатки",
            brand = "Quechua",
            model = "Arpenaz 4",
            pricePerDay = 700.0,
            city = "Москва",
            district = "Сокольники",
            distanceKm = 4.2,
            rating = 4.7,
            reviewsCount = 41,
            image = "https://images.unsplash.com/photo-1478131143081-80f7f84ca84d?auto=format&fit=crop&w=1400&q=80",
            ownerId = "alexey",
            description = "Просторная 4-местная палатка Quechua, водонепроницаемость 2000 мм.",
            terms = listOf("Минимум 2 дня", "Вернуть сухой")
        ),
        Listing(
            id = "xiaomi-m365",
            title = "Электросамокат Xiaomi M365",
            category = "transport",
            subcategory = "Скутеры",
            brand = "Xiaomi",
            model = "M365",
            pricePerDay = 800.0,
            city = "Москва",
            district = "Пресня",
            distanceKm = 2.1,
            rating = 4.6,
            reviewsCount = 38,
            image = "https://images.unsplash.com/photo-1558981403-c5f9899a28bc?auto=format&fit=crop&w=1400&q=80",
            ownerId = "olga",
            description = "Городской электросамокат Xiaomi. Запас хода около 25 км.",
            terms = listOf("Шлем обязателен", "Нельзя по трассе")
        ),
        Listing(
            id = "dji-mini-3",
            title = "Дрон DJI Mini 3",
            category = "tech",
            subcategory = "Дроны",
            brand = "DJI",
            model = "Mini 3",
            pricePerDay = 1600.0,
            city = "Москва",
            district = "Хамовники",
            distanceKm = 0.4,
            rating = 4.9,
            reviewsCount = 51,
            image = "https://images.unsplash.com/photo-1473968512647-3e447244af8f?auto=format&fit=crop&w=1400&q=80",
            ownerId = "maria",
            description = "Лёгкий дрон DJI Mini 3 для аэросъёмки. Пульт и запасной аккумулятор в комплекте.",
            terms = listOf("Только при хорошей погоде", "Залог 20 000 ₽"),
            boosted = true
        ),
        Listing(
            id = "fender-strat",
            title = "Гитара Fender Stratocaster",
            category = "music",
            subcategory = "Гитары",
            brand = "Fender",
            model = "Player Strat",
            pricePerDay = 1100.0,
            city = "Москва",
            district = "Тверской",
            distanceKm = 1.1,
            rating = 4.9,
            reviewsCount = 22,
            image = "https://images.unsplash.com/photo-1510915361894-db8b60106cb1?auto=format&fit=crop&w=1400&q=80",
            ownerId = "alexey",
            description = "Fender Player Stratocaster, чехол и кабель в комплекте.",
            terms = listOf("Не выносить на улицу без чехла")
        ),
        Listing(
            id = "trek-precaliber",
            title = "Велосипед детский Trek Precaliber",
            category = "transport",
            subcategory = "Велосипеды",
            brand = "Trek",
            model = "Precaliber 24",
            pricePerDay = 600.0,
            city = "Москва",
            district = "Замоскворечье",
            distanceKm = 2.4,
            rating = 4.8,
            reviewsCount = 22,
            image = "https://images.unsplash.com/photo-1571068316344-75bc76f77890?auto=format&fit=crop&w=1400&q=80",
            ownerId = "maria",
            description = "Детский велосипед Trek Precaliber 24\" для ребёнка 8–12 лет.",
            terms = listOf("Только с шлемом", "Сопровождение взрослого")
        )
    )
}
