/*
 * Builds every user-facing string for the UI in English or Russian, chosen from the device locale
 * at the moment of each call. All text passes through t, so a change of system language shows on
 * the next recomposition or redraw without any cached choice. The object maps connection states to
 * headline, subtitle and button text, and server error codes to messages. It also summarises
 * direct-site routing rules and turns account data into access, days-left and device lines. It
 * holds no state; its only inputs besides the arguments are the default Locale and the system
 * clock.
 */
package com.obveria.android.ui

import com.obveria.android.ConnectionState
import com.obveria.android.core.AccessState
import com.obveria.android.core.Account
import com.obveria.android.core.DomainRule
import com.obveria.android.core.ProtocolMode
import com.obveria.android.core.RoutingPolicy

import java.text.DateFormat
import java.util.Date
import java.util.Locale

object Copy {
    /**
     * Re-read on every access and compares only the language, so any Russian region variant
     * selects Russian and every other language falls back to English.
     */
    val isRu: Boolean get() = Locale.getDefault().language.equals("ru", ignoreCase = true)

    /**
     * Both arguments are built before the choice, so any interpolation inside them runs for both
     * languages.
     */
    fun t(en: String, ru: String): String = if (isRu) ru else en

    /**
     * Picks the Russian plural form from the last one or two digits, for example 1 and 21 give
     * one, 3 and 22 give few, 5, 11 and 112 give many.
     */
    fun pluralRu(n: Int, one: String, few: String, many: String): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            // This teens check must stay first; otherwise 11 would match mod10 == 1 and return
            // one, and 12 would return few.
            mod100 in 11..14 -> many
            mod10 == 1 -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    // ── ConnectionState → headline copy ──────────────────────────────

    fun title(state: ConnectionState): String = when (state) {
        // The when has no else, so adding a ConnectionState value stops compilation until title,
        // subtitle and actionTitle all handle it.
        ConnectionState.SIGNED_OUT -> t("Meet Ezhik", "Знакомьтесь, Ёжик")
        ConnectionState.OFF -> t("Ezhik is resting", "Ёжик отдыхает")
        ConnectionState.CONNECTING -> t("Finding a path…", "Ищем дорожку…")
        ConnectionState.RECONNECTING -> t("Switching paths…", "Меняем дорожку…")
        ConnectionState.ON -> t("Ezhik is on", "Ёжик на связи")
        ConnectionState.OFFLINE -> t("Ezhik curled up", "Ёжик свернулся")
        ConnectionState.NO_ACCESS -> t("Almost there", "Почти готово")
        ConnectionState.CHECKING -> t("Checking access", "Проверяем доступ")
        ConnectionState.PAUSED -> t("Access paused", "Доступ приостановлен")
        ConnectionState.STOPPING -> t("Stopping…", "Отключаемся…")
    }

    fun subtitle(state: ConnectionState): String = when (state) {
        ConnectionState.SIGNED_OUT -> t("Sign-in opens in a secure browser window", "Вход откроется в защищённом окне браузера")
        ConnectionState.OFF -> t("Regular connection, no VPN", "Обычная сеть, без VPN")
        ConnectionState.CONNECTING -> t("Connecting to VPN", "Подключаемся к VPN")
        ConnectionState.RECONNECTING -> t("Applying your routing", "Применяем маршруты")
        ConnectionState.ON -> t("VPN is on", "VPN включён")
        ConnectionState.OFFLINE -> t("No internet. Check Wi‑Fi or mobile data.", "Нет интернета. Проверьте Wi‑Fi или мобильную сеть.")
        ConnectionState.NO_ACCESS -> t("Add a promo code, or message us", "Осталось ввести промокод — или напишите нам")
        ConnectionState.CHECKING -> t("Refresh to check your access", "Обновите данные доступа")
        ConnectionState.PAUSED -> t("Refresh your access or message support", "Обновите доступ или напишите в поддержку")
        ConnectionState.STOPPING -> t("Waiting for VPN to stop", "Ждём отключения VPN")
    }

    fun actionTitle(state: ConnectionState): String = when (state) {
        ConnectionState.SIGNED_OUT -> t("Sign in", "Войти")
        ConnectionState.OFF -> t("Turn on", "Включить")
        ConnectionState.CONNECTING -> t("Cancel", "Отменить")
        ConnectionState.RECONNECTING -> t("Applying…", "Применяем…")
        ConnectionState.ON -> t("Disconnect", "Отключить")
        ConnectionState.OFFLINE -> t("Try again", "Повторить")
        ConnectionState.NO_ACCESS -> t("Enter promo code", "Ввести промокод")
        // CHECKING and PAUSED share one button label because both are resolved by refreshing
        // access data.
        ConnectionState.CHECKING, ConnectionState.PAUSED -> t("Refresh", "Обновить")
        ConnectionState.STOPPING -> t("Stopping…", "Отключаемся…")
    }

    /**
     * Matches the code exactly and case-sensitively. Several codes deliberately share one message,
     * and any unlisted code, including an empty string, gets the generic retry text.
     */
    fun errorMessage(code: String): String = when (code) {
        "vpn_permission_denied" -> t("VPN permission is required to connect.", "Для подключения нужно разрешить VPN в Android.")
        "suspended" -> t("Access is paused. Contact support if needed.", "Доступ приостановлен. Напишите в поддержку.")
        "promo_invalid" -> t("Promo code not found.", "Промокод не найден.")
        "expired" -> t("Your VPN access is not active.", "Доступ к VPN сейчас не активен.")
        "promo_disabled" -> t("This promo code can no longer be used.", "Этот промокод больше недоступен.")
        "paused" -> t("Access is paused. Contact support if needed.", "Доступ приостановлен. Напишите в поддержку.")
        "tunnel_start_failed" -> t("Could not start the VPN tunnel. Try again.", "Не удалось запустить VPN-туннель. Попробуйте ещё раз.")
        "invalid_domain" -> t("Enter a valid site address or link.", "Введите корректный адрес сайта или ссылку.")
        "device_limit" -> t("Device limit reached. Remove an old device first.", "Достигнут лимит устройств. Удалите старое устройство.")
        "promo_expired" -> t("This promo code has expired.", "Срок действия промокода истёк.")
        "node_unavailable", "capacity" -> t("Server is busy right now. Try again shortly.", "Сервер сейчас занят. Попробуйте чуть позже.")
        "promo_not_eligible" -> t("This promo code can no longer be used.", "Этот промокод больше недоступен.")
        "promo_already_redeemed" -> t("You have already used this promo code.", "Вы уже использовали этот промокод.")
        "promo_format" -> t("Check the promo code format (6–64 characters).", "Проверьте формат промокода (от 6 до 64 символов).")
        "vless_unavailable" -> t("Backup channel is unavailable right now. Try Auto or Fast mode.", "Резервный канал сейчас недоступен. Попробуйте режим «Авто» или «Быстрый».")
        "unauthorized" -> t("Session expired. Sign in again.", "Сессия истекла. Войдите снова.")
        "promo_exhausted" -> t("This promo code can no longer be used.", "Этот промокод больше недоступен.")
        "api_unreachable" -> t("No internet connection. Check Wi‑Fi or mobile data.", "Нет подключения к сети. Проверьте Wi‑Fi или мобильную сеть.")
        "too_many_domains" -> t("You can add up to 128 direct sites.", "Можно добавить не более 128 сайтов.")
        "forbidden" -> t("Your VPN access is not active.", "Доступ к VPN сейчас не активен.")
        "sign_in_required" -> t("Session expired. Sign in again.", "Сессия истекла. Войдите снова.")
        "not_found" -> t("Promo code not found.", "Промокод не найден.")
        "duplicate_domain" -> t("This site is already in your list.", "Этот сайт уже есть в списке.")
        else -> t("Something went wrong. Please try again.", "Что-то пошло не так. Попробуйте ещё раз.")
    }

    // ── Protocol modes ────────────────────────────────────────────────

    fun protocolLabel(mode: ProtocolMode): String = when (mode) {
        // Users see the modes as Auto, Fast and Bypass, and the vless_unavailable message above
        // refers to these visible names.
        ProtocolMode.AUTO -> t("Auto", "Авто")
        ProtocolMode.WIREGUARD -> t("Fast", "Быстрый")
        ProtocolMode.VLESS -> t("Bypass", "Обход")
    }

    fun protocolCaption(mode: ProtocolMode): String = when (mode) {
        ProtocolMode.AUTO -> t("Uses the fast channel and switches to backup if blocked.", "Использует быстрый канал и сам переходит на резервный при блокировке.")
        ProtocolMode.WIREGUARD -> t("Fast channel only.", "Только основной быстрый канал.")
        ProtocolMode.VLESS -> t("Backup channel for restricted networks.", "Резервный канал для сетей с ограничениями.")
    }

    /**
     * Shown while connecting when the standard channel fails and the backup one is being tried.
     */
    fun connectingFallback(): String =
        t("Standard channel unavailable, trying backup…", "Обычный канал не отвечает, пробуем резервный…")

    fun backupChannelCaption(): String =
        t("Backup channel", "Резервный канал")

    // ── Direct sites policy ───────────────────────────────────────────

    fun directTitle(policy: RoutingPolicy): String {
        // Disabled rules are dropped. A hostname without a dot is shown as a zone with a leading
        // dot, so a rule for ru reads as .ru.
        val targets = policy.rules
            .filter { it.enabled }
            .map { rule -> if (rule.hostname.contains(".")) rule.hostname else ".${rule.hostname}" }
        val and = t("and", "и")
        // Names at most two sites before summarising. For example, five enabled rules give "a.com,
        // b.com and 3 more sites" in English.
        val joined = when (targets.size) {
            // This return leaves the function directly, so the empty case skips the "sites"
            // wrapper below.
            0 -> return t("No direct sites", "Нет сайтов")
            1 -> targets[0]
            2 -> "${targets[0]} $and ${targets[1]}"
            3 -> "${targets[0]}, ${targets[1]} $and ${targets[2]}"
            else -> "${targets[0]}, ${targets[1]} ${t("and ${targets.size - 2} more", "и ещё ${targets.size - 2}")}"
        }
        // The English text puts the list before "sites", while the Russian text puts "Сайты"
        // first.
        return t("$joined sites", "Сайты $joined")
    }

    fun ruleTitle(rule: DomainRule): String =
        if (!rule.hostname.contains(".") && rule.includesSubdomains) {
            t("All .${rule.hostname} sites", "Сайты .${rule.hostname}")
        } else {
            rule.hostname
        }

    /**
     * includesSubdomains is tested first, so any rule without subdomains reads "Only this address"
     * whether or not its hostname has a dot.
     */
    fun ruleSubtitle(rule: DomainRule): String = when {
        !rule.includesSubdomains -> t("Only this address", "Только этот адрес")
        rule.hostname.contains(".") -> t("Site and its subdomains", "Сайт и его поддомены")
        else -> t("Every site in the zone", "Все сайты в зоне")
    }

    // ── Account copy ──────────────────────────────────────────────────

    fun formatDate(epochSec: Long): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Date(epochSec * 1000))

    /**
     * A null account means access has not been fetched yet, which is different from NONE, meaning
     * a fetched account with no grant.
     */
    fun accessTitle(account: Account?): String {
        account ?: return t("Access not checked", "Доступ не проверен")
        return when (account.access) {
            // grantExpiresAt is in epoch seconds; formatDate multiplies by 1000 to get the
            // milliseconds that Date expects. An active grant without an expiry falls through to
            // "Access active".
            AccessState.ACTIVE -> account.grantExpiresAt?.let {
                t("Access until ${formatDate(it)}", "Доступ до ${formatDate(it)}")
            } ?: t("Access active", "Доступ активен")
            AccessState.EXPIRED -> t("Access expired", "Доступ истёк")
            AccessState.PAUSED, AccessState.SUSPENDED -> t("Access paused", "Доступ приостановлен")
            AccessState.NONE -> t("Access not activated", "Доступ не активирован")
        }
    }

    /**
     * Returns an empty string unless the account is active and has an expiry, so callers can hide
     * the line when it is blank.
     */
    fun daysLeft(account: Account?): String {
        account ?: return ""
        if (account.access != AccessState.ACTIVE) return ""
        val exp = account.grantExpiresAt ?: return ""
        // Integer division rounds down to whole days. For example, 172,000 seconds remaining gives
        // 1, not 2, and a past expiry is clamped to 0.
        val days = maxOf(0L, (exp - System.currentTimeMillis() / 1000) / 86_400).toInt()
        return t(
            "$days ${if (days == 1) "day" else "days"} left",
            "ещё $days ${pluralRu(days, "день", "дня", "дней")}",
        )
    }

    /**
     * Shows the counts as the account reports them, with no clamping when deviceCount exceeds
     * deviceLimit.
     */
    fun devicesText(account: Account?): String {
        account ?: return ""
        return t(
            "${account.deviceCount} of ${account.deviceLimit} devices",
            "Устройства: ${account.deviceCount} из ${account.deviceLimit}",
        )
    }

    /**
     * Uses decimal steps of 1000, not 1024, and shows an em dash for null. For example, 1,536,000
     * bytes divides twice to 1.536 and prints "1.5 MB".
     */
    fun formatBytes(bytes: Long?): String {
        bytes ?: return "—"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var index = 0
        // The loop stops at TB, so larger values keep growing in that unit.
        while (value >= 1000 && index < units.lastIndex) {
            value /= 1000
            index++
        }
        // Values under 1000 print the exact integer. Locale.US keeps the decimal point a dot even
        // when Russian text is selected.
        return if (index == 0) "${bytes} B" else String.format(Locale.US, "%.1f %s", value, units[index])
    }

    /**
     * Drops the millisecond remainder and clamps negatives to zero. For example, 3,725,000 ms is
     * 3725 s and prints "1:02:05", while 65,000 ms prints "01:05".
     */
    fun formatDuration(elapsedMs: Long): String {
        val total = maxOf(0L, elapsedMs / 1000)
        val hours = total / 3600
        val minutes = (total % 3600) / 60
        val seconds = total % 60
        // Hours appear only when non-zero and are not padded; durations of a day or more keep
        // counting in hours.
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
