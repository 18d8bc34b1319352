/*
 * Names the two display languages: Myanmar and English.
 */
package com.example.data.model

enum class AppLanguage {
    MYANMAR,
    ENGLISH
}
