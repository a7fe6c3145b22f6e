package com.example.stockdanmaku

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ForbiddenWordsCheckerTest {
    @Test
    fun rejectsAWordFromTheBundledList() {
        val checker = ForbiddenWordsChecker(RuntimeEnvironment.getApplication())
        assertTrue(checker.containsForbiddenWords("赌博"))
        assertFalse(checker.containsForbiddenWords("贵州茅台今天涨了"))
    }
}
