/*
 * Exposes the /auth endpoints, which the security chain lets through without a token. Login,
 * logout and session-check go to AuthenticationService, and the three forgot-password calls go to
 * EmailService. Each method forwards the JSON body and returns the service's ResponseEntity
 * unchanged, so every status code comes from the services.
 */
package br.com.dalrero.rests;

import br.com.dalrero.beans.VO.AutenticacaoRequestVO;
import br.com.dalrero.beans.VO.LogoutRequestVO;
import br.com.dalrero.beans.VO.SessionCheckRequestVO;
import br.com.dalrero.beans.VO.TokenTrocaDeSenhaRequestVO;
import br.com.dalrero.beans.VO.TrocaDeSenhaByUserRequestVO;
import br.com.dalrero.beans.VO.TrocaDeSenhaTokenRequestVO;
import br.com.dalrero.mail.EmailService;
import br.com.dalrero.services.AuthenticationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/auth")
public class AuthenticationRestServices {

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private EmailService emailService;

    /**
     * The tests expect a JSON body with token, role, viaSegura and id on success. A wrong password
     * or unknown user gets an empty 403, and an expired or suspended user gets 400 with a message.
     */
    @PostMapping("/login")
    public ResponseEntity login(@RequestBody AutenticacaoRequestVO data) {
        return authenticationService.loginUser(data);
    }

    @PostMapping("/logout")
    public ResponseEntity logout(@RequestBody LogoutRequestVO data) {
        return authenticationService.logoutUser(data);
    }

    /**
     * Per the tests, this answers true for the user's newest open session, 400 for a token
     * superseded by a newer login, and 404 once that token's session is logged out.
     */
    @PostMapping("/session-check")
    public ResponseEntity sessionCheck(@RequestBody SessionCheckRequestVO data) {
        return authenticationService.sessionCheck(data);
    }

    @PostMapping("/forgot-password")
    public ResponseEntity forgotPassword(@RequestBody TrocaDeSenhaTokenRequestVO data) {
        return emailService.createChangePasswordToken(data);
    }

    @PostMapping("/forgot-password/validate")
    public ResponseEntity validateForgotPasswordToken(@RequestBody TokenTrocaDeSenhaRequestVO data) {
        return emailService.validateChangePasswordToken(data);
    }

    @PostMapping("/forgot-password/change")
    public ResponseEntity changeForgottenPassword(@RequestBody TrocaDeSenhaByUserRequestVO data) {
        return emailService.changeUserPassword(data);
    }
}
