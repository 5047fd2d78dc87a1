/*
 * Four policy states, keeping Unknown apart from an explicit NoUpdate.
 */
package com.alnonor.appupdate.api

enum class PolicyState { Unknown, NoUpdate, Optional, Required }
