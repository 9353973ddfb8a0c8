/*
 * Exercises the /auth endpoints and the security chain through MockMvc. It covers login responses
 * and the sessions they record, logout, session-check, account-state refusals, and the rule that
 * only a user's newest login counts. Each test builds its own users and tokens and checks the HTTP
 * answer, plus the session rows where they matter.
 */
package br.com.dalrero.rests;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.UsuarioStatus;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class AuthenticationRestServicesTest extends RestTestSupport {

    /**
     * Body shape shared by logout and session-check.
     */
    private String tokenBody(String token) {
        return "{\"token\":\"" + token + "\"}";
    }

    @Test
    void loginAnswersTokenRoleViaSeguraAndIdAndRecordsSession() throws Exception {
        var usuario = newUser();
        // newUser defaults to USER with viaSegura DENIED, and both come back as enum names.
        login(usuario.getUsername(), PASSWORD).andExpect(status().isOk())
                .andExpect(jsonPath("$.token").isString())
                .andExpect(jsonPath("$.role").value("USER"))
                .andExpect(jsonPath("$.viaSegura").value("DENIED"))
                .andExpect(jsonPath("$.id").value(usuario.getId()));
        var sessao = usuarioSessaoDAO.findLastLoginByUserId(usuario.getId()).orElseThrow();
        assertThat(sessao.getDatHorLogin()).isNotNull();
        // A fresh login leaves logout null, which marks the session as open.
        assertThat(sessao.getDatHorLogout()).isNull();
    }

    @Test
    void logoutClosesTheSession() throws Exception {
        var usuario = newUser();
        String token = token(usuario);
        postJson("/auth/logout", tokenBody(token)).andExpect(status().isOk());
        // Logout stamps a time on that token's own row rather than deleting the row.
        assertThat(usuarioSessaoDAO.findByToken(token).getDatHorLogout()).isNotNull();
    }

    @Test
    void sessionCheckAnswersTrue() throws Exception {
        String token = token(newUser());
        postJson("/auth/session-check", tokenBody(token)).andExpect(status().isOk()).andExpect(content().string("true"));
    }

    @Test
    void expiredOrSuspendedUserIsRefusedAndExpiryWins() throws Exception {
        var yesterday = LocalDate.now().minusDays(1);
        var expirado = newUser(UsuarioRole.USER, yesterday, UsuarioStatus.ATIVO);
        var suspenso = newUser(UsuarioRole.USER, null, UsuarioStatus.SUSPENSO);
        // The user is both expired and suspended, and the expected "Usuário expirado" shows that
        // expiry is checked first.
        var ambos = newUser(UsuarioRole.USER, yesterday, UsuarioStatus.SUSPENSO);
        login(expirado.getUsername(), PASSWORD).andExpect(status().isBadRequest()).andExpect(content().string("Usuário expirado"));
        login(suspenso.getUsername(), PASSWORD).andExpect(status().isBadRequest()).andExpect(content().string("Usuário suspenso"));
        login(ambos.getUsername(), PASSWORD).andExpect(status().isBadRequest()).andExpect(content().string("Usuário expirado"));
    }

    @Test
    void expiryDateOfTodayStillLogsIn() throws Exception {
        // An expiry date of today still counts as valid; only an earlier date refuses the login.
        var usuario = newUser(UsuarioRole.USER, LocalDate.now(), UsuarioStatus.ATIVO);
        login(usuario.getUsername(), PASSWORD).andExpect(status().isOk());
    }

    @Test
    void newerLoginSupersedesTheOldToken() throws Exception {
        var usuario = newUser();
        String first = token(usuario);
        String second = token(usuario);
        assertThat(second).isNotEqualTo(first);
        // The first token's signature is still valid, but it is no longer the user's newest open
        // session, so session-check answers 400.
        postJson("/auth/session-check", tokenBody(first)).andExpect(status().isBadRequest());
        postJson("/auth/session-check", tokenBody(second)).andExpect(status().isOk());
    }

    @Test
    void afterLogoutTheCheckIsNotFoundAndASecondLogoutIsRefused() throws Exception {
        var usuario = newUser();
        token(usuario);
        String token = token(usuario);
        postJson("/auth/logout", tokenBody(token)).andExpect(status().isOk());
        // The token's own session is now closed, so the DAO lookup finds nothing and the check
        // answers 404. The user's older session is still open, but that does not change the
        // result.
        postJson("/auth/session-check", tokenBody(token)).andExpect(status().isNotFound());
        // Logging out an already closed session is refused with 400.
        postJson("/auth/logout", tokenBody(token)).andExpect(status().isBadRequest());
    }

    @Test
    void wrongPasswordOrUnknownUserGetsNoToken() throws Exception {
        var usuario = newUser();
        // Failed authentication gives 403 with an empty body, the same for a wrong password as for
        // an unknown username.
        login(usuario.getUsername(), "errada123").andExpect(status().isForbidden()).andExpect(content().string(""));
        login("ninguem" + System.nanoTime(), PASSWORD).andExpect(status().isForbidden()).andExpect(content().string(""));
    }

    @Test
    void adminEndpointsRefuseMissingInvalidOrUserToken() throws Exception {
        mockMvc.perform(get("/admin/users")).andExpect(status().isForbidden());
        // Malformed text fails verification and leaves the request anonymous.
        asAdmin("nao.e.um.token", HttpMethod.GET, "/admin/users", null).andExpect(status().isForbidden());
        // A valid USER token authenticates but lacks ROLE_ADMIN.
        asAdmin(token(newUser()), HttpMethod.GET, "/admin/users", null).andExpect(status().isForbidden());
    }
}
