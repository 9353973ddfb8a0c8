/*
 * Drives the /admin endpoints over HTTP through RestTestSupport's helpers, acting each time as a
 * fresh ADMIN whose token is minted before the test. Each test creates its own users, calls an
 * endpoint, then reloads the row to check what was stored. It often repeats the call to see that a
 * change already in place is refused. Together the tests pin the admin API's status codes: 200 on
 * success, 400 for business refusals and 404 for an unknown id.
 */
package br.com.dalrero.rests;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.dalrero.beans.EsqueciMinhaSenha;
import br.com.dalrero.beans.TokenEsqueciMinhaSenhaStatus;
import br.com.dalrero.beans.Usuario;
import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.UsuarioStatus;
import br.com.dalrero.beans.ViaSegura;
import br.com.dalrero.beans.dao.EsqueciMinhaSenhaDAO;

import com.jayway.jsonpath.JsonPath;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class AdminRestServicesTest extends RestTestSupport {

    /**
     * Lets the delete test plant a reset code and then check that it disappears.
     */
    @Autowired
    private EsqueciMinhaSenhaDAO esqueciMinhaSenhaDAO;

    /**
     * Bearer token of the ADMIN created before each test.
     */
    private String adminToken;

    @BeforeEach
    void loginAsAdmin() throws Exception {
        // A null expiry date and ATIVO status let this admin log in without being refused.
        adminToken = token(newUser(UsuarioRole.ADMIN, null, UsuarioStatus.ATIVO));
    }

    /**
     * Reads the row again so assertions see what the endpoint stored, not the stale object the
     * test holds.
     */
    private Usuario reload(Usuario usuario) {
        return usuarioDAO.findById(usuario.getId()).orElseThrow();
    }

    /**
     * Builds the register JSON. LocalDate formats as ISO text such as 2099-01-01, and empresa,
     * viaSegura and role are fixed.
     */
    private String registration(String username, String email, String password, LocalDate datExpiracao) {
        return "{\"username\":\"%s\",\"email\":\"%s\",\"empresa\":\"Empresa\",\"password\":\"%s\",\"datExpiracao\":\"%s\",\"viaSegura\":\"GRANTED\",\"role\":\"USER\"}"
                .formatted(username, email, password, datExpiracao);
    }

    @Test
    void registerCreatesAnActiveUserWithEncodedPassword() throws Exception {
        // nanoTime keeps the name distinct across runs against the same database, so the register
        // call won't hit a taken username.
        String username = "novo" + System.nanoTime();
        asAdmin(adminToken, HttpMethod.POST, "/admin/register", registration(username, username + "@example.com", "senha1234", LocalDate.now()))
                .andExpect(status().isOk());
        var usuario = (Usuario) usuarioDAO.findByUsername(username);
        assertThat(usuario.getStatus()).isEqualTo(UsuarioStatus.ATIVO);
        assertThat(usuario.getViaSegura()).isEqualTo(ViaSegura.GRANTED);
        // The stored password is a hash, so it is compared through the encoder rather than by
        // equality.
        assertThat(passwordEncoder.matches("senha1234", usuario.getPassword())).isTrue();
    }

    @Test
    void registerRefusesTakenUsernameTakenEmailShortPasswordAndPastExpiry() throws Exception {
        // The existing user supplies a taken username and a taken email. Each refused call differs
        // from a valid request in exactly one field.
        var existente = newUser();
        String free = "livre" + System.nanoTime();
        asAdmin(adminToken, HttpMethod.POST, "/admin/register", registration(existente.getUsername(), free + "@example.com", "senha1234", LocalDate.now()))
                .andExpect(status().isBadRequest()).andExpect(content().string("Já existe um usuário registrado com este username."));
        asAdmin(adminToken, HttpMethod.POST, "/admin/register", registration(free, existente.getEmail(), "senha1234", LocalDate.now()))
                .andExpect(status().isBadRequest()).andExpect(content().string("Já existe um usuário registrado com este email."));
        asAdmin(adminToken, HttpMethod.POST, "/admin/register", registration(free, free + "@example.com", "curta", LocalDate.now()))
                .andExpect(status().isBadRequest()).andExpect(content().string("Sua senha deve ter no minimo 8 caracteres"));
        asAdmin(adminToken, HttpMethod.POST, "/admin/register", registration(free, free + "@example.com", "senha1234", LocalDate.now().minusDays(1)))
                .andExpect(status().isBadRequest()).andExpect(content().string("A data de expiração não pode ser uma data passada."));
        // None of the four refusals may leave a user behind under the free name.
        assertThat(usuarioDAO.findByUsername(free)).isNull();
    }

    @Test
    void changeRoleAndRefuseTheRoleAlreadyHeld() throws Exception {
        var usuario = newUser();
        // The same body is sent twice: first it changes USER to ADMIN, then asking for the role
        // already held must get 400.
        String body = "{\"id\":%d,\"role\":\"ADMIN\"}".formatted(usuario.getId());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/role", body).andExpect(status().isOk());
        assertThat(reload(usuario).getRole()).isEqualTo(UsuarioRole.ADMIN);
        asAdmin(adminToken, HttpMethod.PUT, "/admin/role", body).andExpect(status().isBadRequest());
    }

    @Test
    void changeViaSeguraAndRefuseTheAccessAlreadyHeld() throws Exception {
        var usuario = newUser();
        // newUser starts with viaSegura DENIED, as the login test shows, so GRANTED is a real
        // change the first time.
        String body = "{\"id\":%d,\"viaSegura\":\"GRANTED\"}".formatted(usuario.getId());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/via-segura", body).andExpect(status().isOk());
        assertThat(reload(usuario).getViaSegura()).isEqualTo(ViaSegura.GRANTED);
        asAdmin(adminToken, HttpMethod.PUT, "/admin/via-segura", body).andExpect(status().isBadRequest());
    }

    @Test
    void adminSetsAPasswordThatLogsIn() throws Exception {
        var usuario = newUser();
        asAdmin(adminToken, HttpMethod.PUT, "/admin/password", "{\"id\":%d,\"password\":\"outra12345\"}".formatted(usuario.getId()))
                .andExpect(status().isOk());
        // The new password works, and the old one is now refused with 403 like any wrong password.
        login(usuario.getUsername(), "outra12345").andExpect(status().isOk());
        login(usuario.getUsername(), PASSWORD).andExpect(status().isForbidden());
    }

    @Test
    void listShowsLastLoginAndMarksPastExpiryAsExpirado() throws Exception {
        var logado = newUser();
        // Logging in records a session whose login time is the lastLogin the list must report.
        String token = token(logado);
        // Stored as ATIVO but expired yesterday: the list must still show EXPIRADO, so the listed
        // status reflects the date, not only the stored value.
        var expirado = newUser(UsuarioRole.USER, LocalDate.now().minusDays(1), UsuarioStatus.ATIVO);
        var login = usuarioSessaoDAO.findByToken(token).getDatHorLogin();
        String body = asAdmin(adminToken, HttpMethod.GET, "/admin/users", null).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // A JsonPath filter returns a list even for a single match, hence get(0).
        List<String> lastLogin = JsonPath.read(body, "$[?(@.id == %d)].lastLogin".formatted(logado.getId()));
        // The timestamp round-trips through JSON as ISO text, so parsing it must give back the
        // exact stored login time.
        assertThat(LocalDateTime.parse(lastLogin.get(0))).isEqualTo(login);
        assertThat(JsonPath.<List<String>>read(body, "$[?(@.id == %d)].status".formatted(logado.getId()))).containsExactly("ATIVO");
        assertThat(JsonPath.<List<String>>read(body, "$[?(@.id == %d)].status".formatted(expirado.getId()))).containsExactly("EXPIRADO");
    }

    @Test
    void deleteRemovesTheUserItsSessionsAndItsResetCode() throws Exception {
        var usuario = newUser();
        // Gives the user a session row, so the delete must also remove session rows.
        token(usuario);
        // A reset code valid for 30 more minutes and tied to this user, so the test can prove the
        // delete takes it too.
        esqueciMinhaSenhaDAO.save(new EsqueciMinhaSenha(usuario, LocalDateTime.now().plusMinutes(30), "abc123", TokenEsqueciMinhaSenhaStatus.ATIVO));
        asAdmin(adminToken, HttpMethod.DELETE, "/admin/users/" + usuario.getId(), null).andExpect(status().isOk());
        assertThat(usuarioDAO.findById(usuario.getId())).isEmpty();
        assertThat(usuarioSessaoDAO.findLastLoginByUserId(usuario.getId())).isEmpty();
        // Scans every stored reset code for one still pointing at the deleted user.
        assertThat(esqueciMinhaSenhaDAO.findAll()).noneMatch(codigo -> codigo.getUsuario().getId().equals(usuario.getId()));
    }

    @Test
    void suspendedUserCannotLogIn() throws Exception {
        var usuario = newUser();
        asAdmin(adminToken, HttpMethod.PUT, "/admin/users/%d/suspend".formatted(usuario.getId()), null).andExpect(status().isOk());
        // The password is right, but the suspended state blocks the login with 400 rather than
        // 403.
        login(usuario.getUsername(), PASSWORD).andExpect(status().isBadRequest());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/users/%d/suspend".formatted(usuario.getId()), null).andExpect(status().isBadRequest());
    }

    @Test
    void reactivatedUserLogsInAgain() throws Exception {
        // The user is created already suspended, so activation is a real change.
        var usuario = newUser(UsuarioRole.USER, null, UsuarioStatus.SUSPENSO);
        asAdmin(adminToken, HttpMethod.PUT, "/admin/users/%d/activate".formatted(usuario.getId()), null).andExpect(status().isOk());
        login(usuario.getUsername(), PASSWORD).andExpect(status().isOk());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/users/%d/activate".formatted(usuario.getId()), null).andExpect(status().isBadRequest());
    }

    @Test
    void renewExpirationAndRefuseAPastDate() throws Exception {
        var usuario = newUser();
        var nova = LocalDate.now().plusYears(1);
        String url = "/admin/users/%d/expiration".formatted(usuario.getId());
        // The body field is expDate, not datExpiracao.
        asAdmin(adminToken, HttpMethod.PUT, url, "{\"expDate\":\"%s\"}".formatted(nova)).andExpect(status().isOk());
        assertThat(reload(usuario).getDatExpiracao()).isEqualTo(nova);
        // A past date gets 400, and the next check confirms the stored date stays as it was.
        asAdmin(adminToken, HttpMethod.PUT, url, "{\"expDate\":\"%s\"}".formatted(LocalDate.now().minusDays(1))).andExpect(status().isBadRequest());
        assertThat(reload(usuario).getDatExpiracao()).isEqualTo(nova);
    }

    @Test
    void unknownIdIsNotFound() throws Exception {
        // No row in a test database reaches Integer.MAX_VALUE as its id, so each endpoint takes
        // its not-found path.
        int id = Integer.MAX_VALUE;
        asAdmin(adminToken, HttpMethod.PUT, "/admin/role", "{\"id\":%d,\"role\":\"ADMIN\"}".formatted(id)).andExpect(status().isNotFound());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/via-segura", "{\"id\":%d,\"viaSegura\":\"GRANTED\"}".formatted(id)).andExpect(status().isNotFound());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/password", "{\"id\":%d,\"password\":\"senha1234\"}".formatted(id)).andExpect(status().isNotFound());
        asAdmin(adminToken, HttpMethod.DELETE, "/admin/users/" + id, null).andExpect(status().isNotFound());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/users/%d/suspend".formatted(id), null).andExpect(status().isNotFound());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/users/%d/activate".formatted(id), null).andExpect(status().isNotFound());
        asAdmin(adminToken, HttpMethod.PUT, "/admin/users/%d/expiration".formatted(id), "{\"expDate\":\"2099-01-01\"}").andExpect(status().isNotFound());
    }
}
