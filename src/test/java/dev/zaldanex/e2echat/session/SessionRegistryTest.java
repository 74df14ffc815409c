/*
 * Tests SessionRegistry and SecureSession directly with three random UUIDs and null as the third
 * constructor argument, without a server.
 */
package dev.zaldanex.e2echat.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SessionRegistryTest {

    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();
    private final SessionRegistry registry = new SessionRegistry();

    @Test
    void keepsOneSessionPerPairFoundFromEitherSide() {
        registry.registerSession(new SecureSession(a, b, null));
        SecureSession newer = new SecureSession(b, a, null);
        registry.registerSession(newer);
        // Registering b with a after a with b replaces the first session rather than adding a
        // second one.
        assertEquals(Set.of(newer), registry.getSessions(a));
        assertEquals(Optional.of(newer), registry.getSession(a, b));
        assertEquals(Optional.of(newer), registry.getSession(b, a));
    }

    @Test
    void removeSessionsLeavesThePartnersOtherSessions() {
        SecureSession bc = new SecureSession(b, c, null);
        registry.registerSession(new SecureSession(a, b, null));
        registry.registerSession(bc);
        // Removing a's sessions also drops a–b from b's side but keeps b–c.
        registry.removeSessions(a);
        assertEquals(Set.of(), registry.getSessions(a));
        assertEquals(Set.of(bc), registry.getSessions(b));
    }

    @Test
    void oppositeOfAStrangerIsRefused() {
        // Asking for the opposite of a UUID outside the session throws instead of returning one.
        assertThrows(IllegalArgumentException.class, () -> new SecureSession(a, b, null).getOpposite(c));
    }
}
