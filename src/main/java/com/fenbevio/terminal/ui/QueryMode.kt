package com.fenbevio.terminal.ui

/** Sorgu modu: yerel mi, rakip mi. */
enum class QueryMode { Local, Competitor }
