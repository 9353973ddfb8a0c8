/*
 * Base for the REST tests: boots the whole application with MockMvc and sets its mail port to the
 * test SMTP port, then offers helpers that create users in the database and send JSON requests. A
 * typical chain is newUser, token to get a bearer token, then asAdmin with that token.
 */
package br.com.dalrero.rests;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.dalrero.beans.Usuario;
import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.UsuarioStatus;
import br.com.dalrero.beans.ViaSegura;
import br.com.dalrero.beans.dao.UsuarioDAO;
import br.com.dalrero.beans.dao.UsuarioSessaoDAO;

import com.jayway.jsonpath.JsonPath;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The mail goes to a GreenMail on its own port, apart from the stand-in in stubs/.
 * Users made straight in the database with unique names, and requests through the whole filter chain.
 */
@SpringBootTest(properties = "spring.mail.port=" + RestTestSupport.TEST_SMTP_PORT)
@AutoConfigureMockMvc
abstract class RestTestSupport {

    static final int TEST_SMTP_PORT = 3925;
    static final String PASSWORD = "senha1234";
    /**
     * Paired with nanoTime in user names so two users made within the same clock tick still get
     * different names.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @Autowired
    MockMvc mockMvc;
    @Autowired
    UsuarioDAO usuarioDAO;
    @Autowired
    UsuarioSessaoDAO usuarioSessaoDAO;
    @Autowired
    PasswordEncoder passwordEncoder;

    Usuario newUser(UsuarioRole role, LocalDate datExpiracao, UsuarioStatus status) {
        String name = "u" + System.nanoTime() + "_" + COUNTER.incrementAndGet();
        var usuario = new Usuario(name, name + "@example.com", "Empresa", passwordEncoder.encode(PASSWORD), datExpiracao, ViaSegura.DENIED, role);
        usuario.setStatus(status);
        return usuarioDAO.save(usuario);
    }

    Usuario newUser() {
        // Defaults to USER role, expiry 30 days ahead and active status, which the tests rely on
        // to log in.
        return newUser(UsuarioRole.USER, LocalDate.now().plusDays(30), UsuarioStatus.ATIVO);
    }

    ResultActions login(String username, String password) throws Exception {
        return postJson("/auth/login", "{\"username\":\"%s\",\"password\":\"%s\"}".formatted(username, password));
    }

    String token(Usuario usuario) throws Exception {
        // Fails the test unless login answers 200, then reads the token field of the JSON body.
        String body = login(usuario.getUsername(), PASSWORD).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.token");
    }

    ResultActions postJson(String url, String json) throws Exception {
        return mockMvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    ResultActions asAdmin(String adminToken, HttpMethod method, String url, String json) throws Exception {
        var builder = request(method, url).header("Authorization", "Bearer " + adminToken);
        // With null json no content type or body is set, as for a GET or DELETE.
        return mockMvc.perform(json == null ? builder : builder.contentType(MediaType.APPLICATION_JSON).content(json));
    }
}
