/*
 * Push services a PushToken can belong to, either Google or Huawei.
 */
package ru.drarilix.multiversion.push

enum class PushTokenType {
    GOOGLE,
    HUAWEI
}
