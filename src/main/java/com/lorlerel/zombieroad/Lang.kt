/*
 * Translates UI strings keyed by their English text into Azerbaijani, Russian or Turkish, with
 * English as the untranslated base. A caller picks a language through initial and set. From then
 * on tr, or the .L shorthand, looks the key up in S and returns the entry for the current
 * language, or the key itself when English is active or the key is absent. Keys are often format
 * patterns such as "LEVEL %d", so callers translate first and format afterwards with the same
 * arguments. The selected language lives in two fields, code and idx, which only set updates, and
 * always together.
 */
package com.lorlerel.zombieroad

import java.util.Locale

/**
 * Shorthand: "key".L returns Lang.tr of the string.
 */
val String.L: String get() = Lang.tr(this)

/** 4-language UI (EN base; AZ, RU, TR translated). */
object Lang {
    // Order matters for next, which cycles through this list; "en" is both the first entry and the
    // fallback. Every other code must also appear in the list set uses to compute idx, in the same
    // order as the arrays in S.
    val CODES = listOf("en", "az", "ru", "tr")
    // Names are written in each language's own form and are not keys of S, so tr leaves them
    // unchanged whatever language is active; a language switcher can show them as they are.
    val NAMES = mapOf("en" to "ENGLISH", "az" to "AZƏRBAYCAN", "ru" to "РУССКИЙ", "tr" to "TÜRKÇE")

    // Readable from outside but changed only through set; it starts as English, so tr returns keys
    // unchanged until set picks another language.
    var code = "en"; private set
    // Position in each translation array of S: 0 for az, 1 for ru, 2 for tr, and −1 for English,
    // which tr treats as pass-through. With it, each lookup is one map read plus one array read.
    private var idx = -1

    // An unknown code falls back to English, and idx comes from indexOf on az, ru, tr, which
    // yields −1 for "en". E.g. set("ru") gives code "ru" and idx 1; set("de") gives code "en" and
    // idx −1. This list must match the order of the arrays in S, otherwise every lookup returns
    // another language's text.
    fun set(c: String) { code = if (c in CODES) c else "en"; idx = listOf("az", "ru", "tr").indexOf(code) }
    /** Initial code: saved, else device language if supported, else English. */
    fun initial(saved: String): String {
        // A non-empty saved code is returned unchanged, even one not in CODES; only set, called
        // later with the result, turns it into English. initial itself changes no state.
        if (saved.isNotEmpty()) return saved
        // Device languages map onto the four supported codes: Ukrainian, Belarusian, Kazakh and
        // Kyrgyz get Russian, and anything not listed gets English. Only the language part of the
        // default locale is read, so Turkish set with any region still maps to "tr".
        return when (Locale.getDefault().language) {
            "az" -> "az"; "ru", "uk", "be", "kk", "ky" -> "ru"; "tr" -> "tr"; else -> "en"
        }
    }
    // Returns the code after the current one, wrapping round: from "tr" at index 3 the result is
    // CODES[(3 + 1) % 4] = "en". It only computes the code; the caller must still pass it to set
    // for the switch to take effect.
    fun next(): String = CODES[(CODES.indexOf(code) + 1) % CODES.size]

    // Lookup is an exact, case-sensitive match on the whole English key, placeholders included, so
    // "Level %d" would not find "LEVEL %d". A missing key is returned as is, so text without a
    // translation still shows in English instead of failing.
    fun tr(s: String): String {
        // English skips the map entirely.
        if (idx < 0) return s
        // Every array here has three entries, so idx 0..2 is always in range for the keys present.
        return S[s]?.get(idx) ?: s
    }

    // Each key maps to translations in the fixed order Azerbaijani, Russian, Turkish, matching
    // idx. A translated pattern must keep the same format specifiers as its key, same count, order
    // and types, because callers pass the key's arguments to the translated string: "NEW IN %dH
    // %dM" keeps two %d in every language, and "%d/5 TODAY" moves its %d without changing the
    // count. Doubled %% stays doubled wherever the key has it, while keys with a single %, such as
    // "SKILL +50%", must not go through a formatter. A repeated key would silently keep only its
    // last entry.
    private val S = mapOf(
        // menu & tabs
        "SHOP" to arrayOf("MAĞAZA", "МАГАЗИН", "MAĞAZA"),
        "ARMORY" to arrayOf("ARSENAL", "АРСЕНАЛ", "CEPHANE"),
        "PLAY" to arrayOf("OYNA", "ИГРАТЬ", "OYNA"),
        "SQUAD" to arrayOf("DƏSTƏ", "ОТРЯД", "TİM"),
        "MISSIONS" to arrayOf("MİSSİYALAR", "МИССИИ", "GÖREVLER"),
        "BATTLE" to arrayOf("DÖYÜŞ", "В БОЙ", "SAVAŞ"),
        "STAGE %d" to arrayOf("MƏRHƏLƏ %d", "ЭТАП %d", "BÖLÜM %d"),
        "LEVEL %d" to arrayOf("SƏVİYYƏ %d", "УРОВЕНЬ %d", "SEVİYE %d"),
        "LV %d" to arrayOf("SV %d", "УР %d", "SV %d"),
        "TASKS" to arrayOf("TAPŞIRIQ", "ЗАДАНИЯ", "GÖREV"),
        "FREE" to arrayOf("PULSUZ", "ДАРОМ", "BEDAVA"),
        // settings
        "SETTINGS" to arrayOf("AYARLAR", "НАСТРОЙКИ", "AYARLAR"),
        "SOUND" to arrayOf("SƏS", "ЗВУК", "SES"),
        "MUSIC" to arrayOf("MUSİQİ", "МУЗЫКА", "MÜZİK"),
        "PRIVACY" to arrayOf("MƏXFİLİK", "ПРИВАТНОСТЬ", "GİZLİLİK"),
        "LANGUAGE" to arrayOf("DİL", "ЯЗЫК", "DİL"),
        "NOTIFICATIONS" to arrayOf("BİLDİRİŞLƏR", "УВЕДОМЛЕНИЯ", "BİLDİRİMLER"),
        "ON" to arrayOf("AÇIQ", "ВКЛ", "AÇIK"),
        "OFF" to arrayOf("BAĞLI", "ВЫКЛ", "KAPALI"),
        "OPEN" to arrayOf("AÇ", "ОТКРЫТЬ", "AÇ"),
        // location names
        "DESERT HIGHWAY" to arrayOf("SƏHRA YOLU", "ПУСТЫННОЕ ШОССЕ", "ÇÖL OTOYOLU"),
        "BURNING TOWN" to arrayOf("YANAN ŞƏHƏR", "ГОРЯЩИЙ ГОРОД", "YANAN ŞEHİR"),
        "DEAD BRIDGE" to arrayOf("ÖLÜ KÖRPÜ", "МЁРТВЫЙ МОСТ", "ÖLÜ KÖPRÜ"),
        "FROZEN PASS" to arrayOf("DONMUŞ KEÇİD", "ЛЕДЯНОЙ ПЕРЕВАЛ", "DONMUŞ GEÇİT"),
        "QUARANTINE ZONE" to arrayOf("KARANTİN ZONASI", "ЗОНА КАРАНТИНА", "KARANTİNA BÖLGESİ"),
        // weapon names
        "PISTOL" to arrayOf("TAPANÇA", "ПИСТОЛЕТ", "TABANCA"),
        "SMG" to arrayOf("SMG", "ПП", "SMG"),
        "RIFLE" to arrayOf("TÜFƏNG", "ВИНТОВКА", "TÜFEK"),
        "SHOTGUN" to arrayOf("OV TÜFƏNGİ", "ДРОБОВИК", "POMPALI"),
        "MINIGUN" to arrayOf("MİNİQAN", "МИНИГАН", "MİNİGUN"),
        // weapon stats
        "FIREPOWER" to arrayOf("ATƏŞ GÜCÜ", "ОГНЕВАЯ МОЩЬ", "ATEŞ GÜCÜ"),
        "FIRE RATE" to arrayOf("ATƏŞ SÜRƏTİ", "СКОРОСТРЕЛЬНОСТЬ", "ATEŞ HIZI"),
        "ARMOR" to arrayOf("ZİREH", "БРОНЯ", "ZIRH"),
        "INCOME" to arrayOf("GƏLİR", "ДОХОД", "GELİR"),
        // squad bonus labels
        "+%d soldiers" to arrayOf("+%d əsgər", "+%d солдат", "+%d asker"),
        "+%d%% damage" to arrayOf("+%d%% zərər", "+%d%% урона", "+%d%% hasar"),
        "+%d%% rate" to arrayOf("+%d%% sürət", "+%d%% темпа", "+%d%% hız"),
        "%d%% block" to arrayOf("%d%% blok", "%d%% блок", "%d%% blok"),
        "+%d%% coins" to arrayOf("+%d%% sikkə", "+%d%% монет", "+%d%% altın"),
        // common buttons
        "EQUIP" to arrayOf("SEÇ", "ВЗЯТЬ", "KUŞAN"),
        "EQUIPPED" to arrayOf("SEÇİLİB", "ВЫБРАНО", "KUŞANDI"),
        "MAX" to arrayOf("MAKS", "МАКС", "MAKS"),
        "%s UNLOCKED" to arrayOf("%s AÇILDI", "%s ОТКРЫТ", "%s AÇILDI"),
        "NOT ENOUGH COINS" to arrayOf("SİKKƏ ÇATMIR", "МАЛО МОНЕТ", "ALTIN YETERSİZ"),
        "NOT ENOUGH GEMS" to arrayOf("ALMAZ ÇATMIR", "МАЛО КРИСТАЛЛОВ", "ELMAS YETERSİZ"),
        // missions
        "DAILY" to arrayOf("GÜNDƏLİK", "ЕЖЕДНЕВНО", "GÜNLÜK"),
        "NEW IN %dH %dM" to arrayOf("YENİSİ %dS %dD SONRA", "НОВЫЕ ЧЕРЕЗ %dЧ %dМ", "YENİSİ %dS %dDK SONRA"),
        "CLAIM" to arrayOf("AL", "ЗАБРАТЬ", "AL"),
        "ALL DAILY DONE" to arrayOf("HAMISI TAMAM", "ВСЁ ВЫПОЛНЕНО", "HEPSİ TAMAM"),
        "ACHIEVEMENTS" to arrayOf("NAİLİYYƏTLƏR", "ДОСТИЖЕНИЯ", "BAŞARIMLAR"),
        // mission descriptions
        "Kill %d zombies" to arrayOf("%d zombi öldür", "Убей %d зомби", "%d zombi öldür"),
        "Win %d levels" to arrayOf("%d səviyyə qazan", "Пройди %d уровней", "%d seviye kazan"),
        "Destroy %d barrels" to arrayOf("%d çəllək dağıt", "Разбей %d бочек", "%d varil kır"),
        "Rescue %d survivors" to arrayOf("%d nəfəri xilas et", "Спаси %d выживших", "%d kişiyi kurtar"),
        "Pass %d blue gates" to arrayOf("%d göy qapıdan keç", "Пройди %d синих ворот", "%d mavi kapıdan geç"),
        "Defeat %d bosses" to arrayOf("%d boss məğlub et", "Победи %d боссов", "%d boss yen"),
        "Earn %d coins" to arrayOf("%d sikkə qazan", "Заработай %d монет", "%d altın kazan"),
        "Buy %d upgrades" to arrayOf("%d gücləndirmə al", "Купи %d улучшений", "%d geliştirme al"),
        // achievements
        "Zombie Hunter: kill %d" to arrayOf("Zombi ovçusu: %d öldür", "Охотник: убей %d", "Zombi Avcısı: %d öldür"),
        "Road Warrior: win %d levels" to arrayOf("Yol döyüşçüsü: %d qələbə", "Воин дорог: %d побед", "Yol Savaşçısı: %d zafer"),
        "Savior: rescue %d survivors" to arrayOf("Xilaskar: %d nəfər", "Спаситель: спаси %d", "Kurtarıcı: %d kişi"),
        "Giant Slayer: defeat %d bosses" to arrayOf("Nəhəng qatili: %d boss", "Убийца гигантов: %d", "Dev Avcısı: %d boss"),
        "Demolition: destroy %d barrels" to arrayOf("Dağıdıcı: %d çəllək", "Разрушитель: %d бочек", "Yıkıcı: %d varil"),
        // crates / labels
        "FREE SUPPLIES" to arrayOf("PULSUZ TƏCHİZAT", "БЕСПЛАТНЫЕ ПРИПАСЫ", "BEDAVA ERZAK"),
        "SUPPLY CRATE" to arrayOf("TƏCHİZAT QUTUSU", "ЯЩИК ПРИПАСОВ", "ERZAK SANDIĞI"),
        "coins, gems or" to arrayOf("sikkə, almaz və ya", "монеты, кристаллы или", "altın, elmas veya"),
        "weapon level" to arrayOf("silah səviyyəsi", "уровень оружия", "silah seviyesi"),
        // currency
        "COINS" to arrayOf("SİKKƏLƏR", "МОНЕТЫ", "ALTINLAR"),
        "POUCH" to arrayOf("KİSƏ", "КОШЕЛЁК", "KESE"),
        "BAG" to arrayOf("TORBA", "МЕШОК", "ÇUVAL"),
        "CHEST" to arrayOf("SANDIQ", "СУНДУК", "SANDIK"),
        "FREE COINS" to arrayOf("PULSUZ SİKKƏ", "БЕСПЛАТНЫЕ МОНЕТЫ", "BEDAVA ALTIN"),
        "%d/5 TODAY" to arrayOf("BU GÜN %d/5", "СЕГОДНЯ %d/5", "BUGÜN %d/5"),
        "WATCH" to arrayOf("İZLƏ", "СМОТРЕТЬ", "İZLE"),
        "TOMORROW" to arrayOf("SABAH", "ЗАВТРА", "YARIN"),
        "Gems: missions, achievements, bosses (every 5th level)" to arrayOf("Almaz: missiyalar, nailiyyətlər, bosslar (hər 5-ci səviyyə)", "Кристаллы: миссии, достижения, боссы (каждый 5-й уровень)", "Elmas: görevler, başarımlar, bosslar (her 5. seviye)"),
        "+%s COINS" to arrayOf("+%s SİKKƏ", "+%s МОНЕТ", "+%s ALTIN"),
        "+%d GEMS" to arrayOf("+%d ALMAZ", "+%d КРИСТАЛЛОВ", "+%d ELMAS"),
        "VICTORY" to arrayOf("QƏLƏBƏ", "ПОБЕДА", "ZAFER"),
        "SQUAD LOST" to arrayOf("DƏSTƏ MƏHV OLDU", "ОТРЯД ПОГИБ", "TİM YENİLDİ"),
        "REWARDS" to arrayOf("MÜKAFATLAR", "НАГРАДЫ", "ÖDÜLLER"),
        "CONTINUE" to arrayOf("DAVAM", "ДАЛЕЕ", "DEVAM"),
        "RETRY" to arrayOf("YENİDƏN", "ЕЩЁ РАЗ", "TEKRAR"),
        "x2 COINS" to arrayOf("x2 SİKKƏ", "x2 МОНЕТЫ", "x2 ALTIN"),
        "REVIVE" to arrayOf("DİRİLT", "ОЖИВИТЬ", "CANLAN"),
        // battle hud
        "SWIPE TO MOVE" to arrayOf("SÜRÜŞDÜR", "ПРОВЕДИ ПАЛЬЦЕМ", "KAYDIR"),
        "TAP!" to arrayOf("TOXUN!", "ЖМИ!", "DOKUN!"),
        "LEVEL UP!" to arrayOf("SƏVİYYƏ ARTDI!", "НОВЫЙ УРОВЕНЬ!", "SEVİYE ATLADIN!"),
        "CHOOSE A PERK" to arrayOf("BACARIQ SEÇ", "ВЫБЕРИ УМЕНИЕ", "YETENEK SEÇ"),
        "PICK" to arrayOf("SEÇ", "ВЫБРАТЬ", "SEÇ"),
        "BONUS 00:%02d" to arrayOf("BONUS 00:%02d", "БОНУС 00:%02d", "BONUS 00:%02d"),
        "BONUS!" to arrayOf("BONUS!", "БОНУС!", "BONUS!"),
        "SKILL +50%" to arrayOf("BACARIQ +50%", "НАВЫК +50%", "YETENEK +50%"),
        "ELITE x4" to arrayOf("ELİT x4", "ЭЛИТА x4", "ELİT x4"),
        "REVIVED!" to arrayOf("DİRİLDİ!", "ОЖИЛ!", "CANLANDI!"),
        "BOSS" to arrayOf("BOSS", "БОСС", "BOSS"),
        "BRUTE" to arrayOf("VƏHŞİ", "ГРОМИЛА", "CANAVAR"),
        "BUTCHER" to arrayOf("QƏSSAB", "МЯСНИК", "KASAP"),
        "TOXIC" to arrayOf("ZƏHƏRLİ", "ТОКСИК", "ZEHİRLİ"),
        "LOADING... %d%%" to arrayOf("YÜKLƏNİR... %d%%", "ЗАГРУЗКА... %d%%", "YÜKLENİYOR... %d%%"),
        "RAPID FIRE" to arrayOf("SÜRƏTLİ ATƏŞ", "СКОРОСТРЕЛ", "HIZLI ATEŞ"),
        "HEAVY ROUNDS" to arrayOf("AĞIR GÜLLƏ", "ТЯЖЁЛЫЕ ПУЛИ", "AĞIR MERMİ"),
        "REINFORCEMENTS" to arrayOf("KÖMƏK", "ПОДКРЕПЛЕНИЕ", "TAKVİYE"),
        "PIERCING" to arrayOf("DEŞİCİ", "ПРОБИВАНИЕ", "DELİCİ"),
        "EXPLOSIVE AMMO" to arrayOf("PARTLAYAN GÜLLƏ", "РАЗРЫВНЫЕ ПУЛИ", "PATLAYICI MERMİ"),
        "TACTICAL" to arrayOf("TAKTİKİ", "ТАКТИКА", "TAKTİK"),
        "BODY ARMOR" to arrayOf("BƏDƏN ZİREHİ", "БРОНЕЖИЛЕТ", "ÇELİK YELEK"),
        "+25% fire rate" to arrayOf("+25% atəş sürəti", "+25% темпа огня", "+25% ateş hızı"),
        "+30% damage" to arrayOf("+30% zərər", "+30% урона", "+30% hasar"),
        "+3 soldiers" to arrayOf("+3 əsgər", "+3 солдата", "+3 asker"),
        "pierce 1 zombie" to arrayOf("1 zombini deşir", "пробивает 1 зомби", "1 zombiyi deler"),
        "8th shot explodes" to arrayOf("hər 8-ci partlayır", "8-й выстрел взрывается", "her 8. atış patlar"),
        "+60% skill" to arrayOf("+60% bacarıq", "+60% навыка", "+60% yetenek"),
        "+20% dodge" to arrayOf("+20% yayınma", "+20% уклонения", "+20% kaçınma"),
        // daily reward / welcome back / notifications
        "DAILY REWARD" to arrayOf("GÜNDƏLİK HƏDİYYƏ", "ЕЖЕДНЕВНАЯ НАГРАДА", "GÜNLÜK ÖDÜL"),
        "DAY %d" to arrayOf("GÜN %d", "ДЕНЬ %d", "GÜN %d"),
        "WELCOME BACK!" to arrayOf("XOŞ GƏLDİN!", "С ВОЗВРАЩЕНИЕМ!", "HOŞ GELDİN!"),
        "Your camp collected supplies" to arrayOf("Düşərgən təchizat topladı", "Твой лагерь собрал припасы", "Kampın erzak topladı"),
        "while you were away" to arrayOf("sən yoxkən", "пока тебя не было", "sen yokken"),
        "COLLECT" to arrayOf("TOPLA", "ЗАБРАТЬ", "TOPLA"),
        "STAY IN THE FIGHT" to arrayOf("DÖYÜŞDƏ QAL", "НЕ ПРОПУСТИ БОЙ", "SAVAŞTA KAL"),
        "Get notified when free supplies" to arrayOf("Pulsuz təchizat və gündəlik", "Узнай, когда готовы припасы", "Bedava erzak ve günlük ödül"),
        "and daily rewards are ready." to arrayOf("hədiyyə hazır olanda xəbər al.", "и ежедневная награда.", "hazır olunca haber al."),
        "YES" to arrayOf("BƏLİ", "ДА", "EVET"),
        "LATER" to arrayOf("SONRA", "ПОЗЖЕ", "SONRA"),
        // tips
        "Shoot red gates to turn them blue!" to arrayOf("Qırmızı qapını vur, göyə çevir!", "Стреляй в красные ворота!", "Kırmızı kapıyı vur, maviye çevir!"),
        "Break barrels to rescue survivors!" to arrayOf("Çəlləkləri sındır, insanları xilas et!", "Разбивай бочки, спасай людей!", "Varilleri kır, insanları kurtar!"),
        "Barrels hide better guns!" to arrayOf("Çəlləklərdə daha yaxşı silah var!", "В бочках лучшее оружие!", "Varillerde daha iyi silah var!"),
        "Upgrade your squad in the SQUAD tab." to arrayOf("Dəstəni DƏSTƏ tabında gücləndir.", "Улучшай отряд во вкладке ОТРЯД.", "Timini TİM sekmesinde geliştir."),
        "A boss waits at the end of every stage!" to arrayOf("Hər mərhələnin sonunda boss var!", "В конце этапа ждёт босс!", "Her bölümün sonunda boss var!"),
        "Fat zombies are tough - focus fire!" to arrayOf("Kök zombilər möhkəmdir - birlikdə vur!", "Толстые зомби крепкие!", "Şişman zombiler dayanıklı!"),
        "Free supplies refill every 4 hours!" to arrayOf("Pulsuz təchizat hər 4 saatda!", "Припасы каждые 4 часа!", "Bedava erzak her 4 saatte!"),
        // reminders
        "Reminders" to arrayOf("Xatırlatmalar", "Напоминания", "Hatırlatmalar"),
        "Your daily reward is ready!" to arrayOf("Gündəlik hədiyyən hazırdır!", "Ежедневная награда ждёт!", "Günlük ödülün hazır!"),
        "Claim it before your streak resets." to arrayOf("Seriyan sıfırlanmadan götür.", "Забери, пока серия не сбросилась.", "Serin sıfırlanmadan al."),
        "The horde is coming back!" to arrayOf("Zombi ordusu geri qayıdır!", "Орда возвращается!", "Zombi ordusu geri dönüyor!"),
        "Your squad is waiting for orders, commander." to arrayOf("Dəstən əmr gözləyir, komandir.", "Отряд ждёт приказа, командир.", "Timin emir bekliyor, komutan."),
        "We miss you, commander!" to arrayOf("Səni gözləyirik, komandir!", "Мы ждём тебя, командир!", "Seni bekliyoruz, komutan!"),
        "A big reward is waiting in camp." to arrayOf("Düşərgədə böyük hədiyyə səni gözləyir.", "В лагере ждёт большая награда.", "Kampta büyük bir ödül seni bekliyor."),
        "Camp storage is full!" to arrayOf("Düşərgənin anbarı doldu!", "Склад лагеря заполнен!", "Kamp deposu doldu!"),
        "Collect your supplies before they go to waste." to arrayOf("Təchizatı itmədən topla.", "Забери припасы, пока не пропали.", "Erzakını boşa gitmeden topla."),
        "Free supplies are ready!" to arrayOf("Pulsuz təchizat hazırdır!", "Бесплатные припасы готовы!", "Bedava erzak hazır!"),
        "Open the crate in the shop." to arrayOf("Mağazada qutunu aç.", "Открой ящик в магазине.", "Mağazada sandığı aç."),
    )
}
