/*
 * Enumerates three auth page states: LOGIN, REGISTER and RESET.
 */
package cn.elberen.app

enum class AuthPage { LOGIN, REGISTER, RESET }
