package com.cyravel.androidtv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun splashShowsItsTexts() {
        rule.onNodeWithText("Northwind Partners").assertExists()
        rule.onNodeWithText("Making Meetings Smarter").assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Secure Login").fetchSemanticsNodes().isNotEmpty() }
    }
}
