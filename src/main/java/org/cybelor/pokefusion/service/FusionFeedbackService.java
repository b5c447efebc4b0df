/*
 * Rate-limits feedback per player and key: shouldSend returns true and stamps nowMs only when
 * cooldownMs has passed since that key last returned true, with a negative cooldown counting as
 * zero and the shared map accessed under a lock.
 */
package org.cybelor.pokefusion.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class FusionFeedbackService {
    private final Map<UUID, Map<String, Long>> lastFeedbackAt = new HashMap<>();

    public boolean shouldSend(ServerPlayer player, String key, long nowMs, long cooldownMs) {
        if (player == null || key == null || key.isBlank()) {
            return false;
        }

        long safeCooldown = Math.max(0L, cooldownMs);
        UUID playerId = player.getUUID();

        synchronized (lastFeedbackAt) {
            Map<String, Long> playerMap = lastFeedbackAt.computeIfAbsent(playerId, ignored -> new HashMap<>());
            // An unseen key counts as sent at time 0, so its first call passes whenever nowMs is
            // at least the cooldown.
            long previous = playerMap.getOrDefault(key, 0L);
            if (nowMs - previous < safeCooldown) {
                return false;
            }

            playerMap.put(key, nowMs);
            return true;
        }
    }
}
