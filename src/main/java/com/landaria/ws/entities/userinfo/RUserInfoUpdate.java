/*
 * Empty result type with no fields, used as the updateUserInfo response type.
 */
package com.landaria.ws.entities.userinfo;

public class RUserInfoUpdate {
}
