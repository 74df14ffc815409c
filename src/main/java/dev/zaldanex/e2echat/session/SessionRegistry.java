/*
 * Tracks active sessions in a concurrent map from each player's UUID to the set of sessions that
 * player is in, so each session object is stored under both participants. Registering replaces any
 * existing session for the same pair. A lookup scans one player's set for the other participant.
 * Removing a player also strips that player's sessions from each partner's set.
 */
package dev.zaldanex.e2echat.session;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry {

    private final Map<UUID, Set<SecureSession>> activeSessions = new ConcurrentHashMap<>();

    public void registerSession(SecureSession session) {
        // One session per pair: if a session already exists between these two, remove it
        removeSession(session.getParticipantA(), session.getParticipantB());

        // Adding the session under both keys lets either player find it from their own entry.
        activeSessions.computeIfAbsent(session.getParticipantA(), k -> ConcurrentHashMap.newKeySet()).add(session);
        activeSessions.computeIfAbsent(session.getParticipantB(), k -> ConcurrentHashMap.newKeySet()).add(session);
    }

    /**
     * Removes the session from both players' sets but leaves any emptied sets in the map.
     */
    private void removeSession(UUID playerA, UUID playerB) {
        getSession(playerA, playerB).ifPresent(session -> {
            Set<SecureSession> sessionsA = activeSessions.get(playerA);
            if (sessionsA != null) sessionsA.remove(session);
            
            Set<SecureSession> sessionsB = activeSessions.get(playerB);
            if (sessionsB != null) sessionsB.remove(session);
        });
    }

    public Optional<SecureSession> getSession(UUID playerA, UUID playerB) {
        // Only playerA's set is scanned, yet swapping the arguments gives the same session,
        // because each session is stored under both participants.
        Set<SecureSession> sessions = activeSessions.getOrDefault(playerA, Collections.emptySet());
        return sessions.stream()
                .filter(s -> s.isParticipant(playerB))
                .findFirst();
    }

    public Set<SecureSession> getSessions(UUID uuid) {
        // Returns the set held in the map itself, or an immutable empty set for a player with no
        // entry.
        return activeSessions.getOrDefault(uuid, Collections.emptySet());
    }

    public void removeSessions(UUID uuid) {
        Set<SecureSession> sessions = activeSessions.remove(uuid);
        if (sessions != null) {
            for (SecureSession session : sessions) {
                UUID other = session.getOpposite(uuid);
                Set<SecureSession> otherSessions = activeSessions.get(other);
                if (otherSessions != null) {
                    otherSessions.remove(session);
                    // Dropping an emptied set keeps the map from holding keys for players who have
                    // no sessions left.
                    if (otherSessions.isEmpty()) {
                        activeSessions.remove(other);
                    }
                }
            }
        }
    }
}
