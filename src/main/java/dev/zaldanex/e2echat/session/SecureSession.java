/*
 * Holds one session between two players: their UUIDs, a secret key and the creation time in epoch
 * milliseconds, all fixed at construction. Its lookups test membership or map one participant to
 * the other, and the registry and quit handling use these to find the partner.
 */
package dev.zaldanex.e2echat.session;

import java.util.UUID;

import javax.crypto.SecretKey;

public final class SecureSession {

    private final UUID participantA;
    private final UUID participantB;
    private final SecretKey sessionKey;
    private final long createdAt;

    public SecureSession(UUID participantA, UUID participantB, SecretKey sessionKey) {
        this.participantA = participantA;
        this.participantB = participantB;
        this.sessionKey = sessionKey;
        this.createdAt = System.currentTimeMillis();
    }

    public UUID getParticipantA() {
        return participantA;
    }

    public UUID getParticipantB() {
        return participantB;
    }

    public SecretKey getSessionKey() {
        return sessionKey;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isParticipant(UUID uuid) {
        return participantA.equals(uuid) || participantB.equals(uuid);
    }

    /**
     * For a session between A and B, getOpposite(A) returns B and getOpposite(B) returns A. Any
     * other UUID throws, so callers must pass one of the two participants.
     */
    public UUID getOpposite(UUID uuid) {
        if (participantA.equals(uuid)) {
            return participantB;
        }
        if (participantB.equals(uuid)) {
            return participantA;
        }
        throw new IllegalArgumentException("UUID is not a participant in this session.");
    }
}
