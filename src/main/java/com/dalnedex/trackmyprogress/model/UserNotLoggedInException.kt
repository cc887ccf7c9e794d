/*
 * Unchecked exception whose message defaults to "User not logged in".
 */
package com.dalnedex.trackmyprogress.model

data class UserNotLoggedInException(private val messageS: String = "User not logged in") :
    RuntimeException(messageS)
