/*
 * Exercises the password-reset endpoints through MockMvc: a reset is requested for an email, an
 * embedded GreenMail SMTP server catches the mail, the six-character code is read from its text,
 * and that code is then sent to the validate and change endpoints. Each test makes its own user,
 * so mails and codes from other tests do not mix. The DAO is used directly to plant an expired
 * code and to check how many codes a user holds.
 */
package br.com.dalrero.rests;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.dalrero.beans.EsqueciMinhaSenha;
import br.com.dalrero.beans.TokenEsqueciMinhaSenhaStatus;
import br.com.dalrero.beans.dao.EsqueciMinhaSenhaDAO;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import java.time.LocalDateTime;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;

class ForgotPasswordRestTest extends RestTestSupport {

    /**
     * Listens on the port the base class points the application's mail sender at, with
     * authentication off so mail is accepted without credentials.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(TEST_SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    /**
     * Captures the six word characters after "redefinição: " that are followed by whitespace; for
     * a body holding "redefinição: AB12CD " group 1 is AB12CD.
     */
    private static final Pattern CODE = Pattern.compile("redefinição: (\\w{6})\\s");

    @Autowired
    private EsqueciMinhaSenhaDAO esqueciMinhaSenhaDAO;

    /**
     * Reads the newest mail for that address, so a second call for the same user returns the
     * second code. The body is cast to String, so it must be plain text, and at least one mail
     * must have arrived or the array index fails.
     */
    private String askForCode(String email) throws Exception {
        postJson("/auth/forgot-password", "{\"email\":\"" + email + "\"}").andExpect(status().isOk());
        var messages = greenMail.getReceivedMessagesForDomain(email);
        var matcher = CODE.matcher((String) messages[messages.length - 1].getContent());
        assertThat(matcher.find()).isTrue();
        return matcher.group(1);
    }

    /**
     * Values go into the JSON unescaped, so they must not hold quotes or backslashes.
     */
    private String change(String code, String password) {
        return "{\"token\":\"%s\",\"password\":\"%s\"}".formatted(code, password);
    }

    @Test
    void askForCodeSendsOneMailWithASixCharacterCode() throws Exception {
        var usuario = newUser();
        String code = askForCode(usuario.getEmail());
        assertThat(greenMail.getReceivedMessagesForDomain(usuario.getEmail())).hasSize(1);
        assertThat(code).hasSize(6);
    }

    @Test
    void validateAnswersOk() throws Exception {
        String code = askForCode(newUser().getEmail());
        postJson("/auth/forgot-password/validate", "{\"token\":\"" + code + "\"}").andExpect(status().isOk());
    }

    @Test
    void changeWithTheCodeReplacesThePasswordAndTheCodeIsSpent() throws Exception {
        var usuario = newUser();
        String code = askForCode(usuario.getEmail());
        postJson("/auth/forgot-password/change", change(code, "nova12345")).andExpect(status().isOk());
        login(usuario.getUsername(), "nova12345").andExpect(status().isOk());
        // The old password now answers 403, and reusing the spent code is refused as already used.
        login(usuario.getUsername(), PASSWORD).andExpect(status().isForbidden());
        postJson("/auth/forgot-password/change", change(code, "outra12345"))
                .andExpect(status().isBadRequest()).andExpect(content().string("Token já utilizado anteriormente"));
    }

    @Test
    void expiredCodeIsRefused() throws Exception {
        var usuario = newUser();
        // A clock value below 1000 varies the code between runs; a nanoTime ending in 417 gives
        // exp417.
        String code = "exp" + (System.nanoTime() % 1000);
        // Saved directly as active with a timestamp one minute in the past, so both endpoints
        // answer it as expired rather than unknown.
        esqueciMinhaSenhaDAO.save(new EsqueciMinhaSenha(usuario, LocalDateTime.now().minusMinutes(1), code, TokenEsqueciMinhaSenhaStatus.ATIVO));
        postJson("/auth/forgot-password/validate", "{\"token\":\"" + code + "\"}")
                .andExpect(status().isBadRequest()).andExpect(content().string("Token já expirado."));
        postJson("/auth/forgot-password/change", change(code, "nova12345"))
                .andExpect(status().isBadRequest()).andExpect(content().string("Token já expirado."));
    }

    @Test
    void unknownEmailOrCodeIsNotFound() throws Exception {
        postJson("/auth/forgot-password", "{\"email\":\"ninguem" + System.nanoTime() + "@example.com\"}").andExpect(status().isNotFound());
        postJson("/auth/forgot-password/validate", "{\"token\":\"naoexiste\"}").andExpect(status().isNotFound());
        postJson("/auth/forgot-password/change", change("naoexiste", "nova12345")).andExpect(status().isNotFound());
    }

    @Test
    void shortNewPasswordIsRefused() throws Exception {
        var usuario = newUser();
        String code = askForCode(usuario.getEmail());
        postJson("/auth/forgot-password/change", change(code, "curta")).andExpect(status().isBadRequest());
        // The old password still works, so the refused change left the account as it was.
        login(usuario.getUsername(), PASSWORD).andExpect(status().isOk());
    }

    @Test
    void secondRequestReplacesTheFirstCode() throws Exception {
        var usuario = newUser();
        String first = askForCode(usuario.getEmail());
        String second = askForCode(usuario.getEmail());
        postJson("/auth/forgot-password/validate", "{\"token\":\"" + second + "\"}").andExpect(status().isOk());
        // Filters by user id because the table also holds other tests' codes; exactly one code
        // remains, the second, and the first then answers 404.
        assertThat(esqueciMinhaSenhaDAO.findAll()).filteredOn(codigo -> codigo.getUsuario().getId().equals(usuario.getId()))
                .extracting(EsqueciMinhaSenha::getTokenNovaSenha).containsExactly(second);
        postJson("/auth/forgot-password/validate", "{\"token\":\"" + first + "\"}").andExpect(status().isNotFound());
    }
}
