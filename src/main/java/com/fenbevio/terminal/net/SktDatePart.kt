package com.fenbevio.terminal.net

/**
 * Lists the three parts of a date: year, month, day.
 */
enum class SktDatePart { YEAR, MONTH, DAY }
