/*
 * Names the three quiz stages: setup, quiz and done.
 */
package com.fenbevio.terminal.ui

enum class ArifPane { Setup, Quiz, Done }
