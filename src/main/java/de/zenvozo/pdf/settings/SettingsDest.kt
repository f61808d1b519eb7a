package de.zenvozo.pdf.settings

/** Sub-screens reachable from Settings. */
enum class SettingsDest { Licences, Messages, Company, Shares }
