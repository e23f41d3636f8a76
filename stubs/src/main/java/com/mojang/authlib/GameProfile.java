// Stand-in for Authlib's GameProfile: a player's account identity (type only).
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    public GameProfile(UUID id, String name) {
    }
}
