/*
 * Handles login, logout and session checks, and returns HTTP responses directly to the caller.
 * Login passes the credentials to the Spring Security authentication manager and rejects expired
 * or suspended accounts. It then has TokenService issue a token and SessaoService record a session
 * for that token. Logout and session check both look up the most recent session stored for the
 * sent token through UsuarioSessaoDAO. Logout asks SessaoService to close that session, while
 * session check only compares tokens.
 */
package br.com.dalrero.services;

import br.com.dalrero.beans.Usuario;
import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.UsuarioStatus;
import br.com.dalrero.beans.VO.AutenticacaoRequestVO;
import br.com.dalrero.beans.VO.AutenticacaoResponseVO;
import br.com.dalrero.beans.VO.LogoutRequestVO;
import br.com.dalrero.beans.VO.SessionCheckRequestVO;
import br.com.dalrero.beans.ViaSegura;
import br.com.dalrero.beans.dao.UsuarioSessaoDAO;
import br.com.dalrero.exceptions.BusinessException;

import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class AuthenticationService {

    private Logger log = LoggerFactory.getLogger(AuthenticationService.class);

    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private UsuarioSessaoDAO usuarioSessaoDAO;
    @Autowired
    private TokenService tokenService;
    @Autowired
    private SessaoService sessaoService;

    public ResponseEntity loginUser(AutenticacaoRequestVO data) {
        log.debug("Iniciando login no service para username={}", data.getUsername());
        var usernamePassword = new UsernamePasswordAuthenticationToken(data.getUsername(), data.getPassword());
        // Bad credentials surface as exceptions from authenticate, so the status checks below run
        // only for users whose username and password already matched.
        var auth = authenticationManager.authenticate(usernamePassword);
        log.debug("Username e password autenticados com sucesso...");
        var usuario = (Usuario) auth.getPrincipal();
        // Expiry is checked before suspension and uses a strict comparison: if today's date is
        // used, an expiration date of yesterday is rejected while one equal to today still logs
        // in. A null expiration date means there is no limit. The EXPIRADO status is set on the
        // loaded object before the 400 reply.
        if (usuario.getDatExpiracao() != null && usuario.getDatExpiracao().isBefore(LocalDate.now())) {
            usuario.setStatus(UsuarioStatus.EXPIRADO);
            log.debug("Problema ao realizar login: Usu\u00e1rio est\u00e1 EXPIRADO.");
            return ResponseEntity.badRequest().body("Usu\u00e1rio expirado");
        } else if (usuario.getStatus() == UsuarioStatus.SUSPENSO) {
            log.debug("Problema ao realizar login: Usu\u00e1rio est\u00e1 SUSPENSO.");
            return ResponseEntity.badRequest().body("Usu\u00e1rio suspenso");
        }
        // The token is generated first because the session is created with it. A BusinessException
        // from either step becomes a 400 ResponseStatusException carrying its message, rather than
        // a plain response body.
        try {
            var token = tokenService.generateToken(usuario);
            UsuarioRole role = usuario.getRole();
            ViaSegura viaSegura = usuario.getViaSegura();
            Integer id = usuario.getId();
            log.debug("Gerando token e captando cargo do usu\u00e1rio...");
            sessaoService.createSession(usuario, token);
            log.debug("Usu\u00e1rio de username={} logado com sucesso", data.getUsername());
            return ResponseEntity.ok(new AutenticacaoResponseVO(token, role, viaSegura, id));
        } catch (BusinessException exception) {
            log.error("Erro ao logar usu\u00e1rio", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }
    }

    public ResponseEntity logoutUser(LogoutRequestVO data) {
        // When no session is stored for the token, the method returns 400 with an empty body and
        // closes nothing.
        var usuarioSessaoOpt = usuarioSessaoDAO.findLastSessionByToken(data.getToken());
        if (usuarioSessaoOpt.isEmpty()) {
            log.debug("Problema ao realizar logout: N\u00e3o existem sess\u00f5es para este usu\u00e1rio");
            return ResponseEntity.badRequest().build();
        }
        log.debug("Realizando logout no usu\u00e1rio {}...", usuarioSessaoOpt.get().getUsuario().getUsername());
        log.debug("Fechando sess\u00e3o do usu\u00e1rio...");
        sessaoService.closeSession(data.getToken());
        log.debug("Logout realizado com sucesso para o usu\u00e1rio {}", usuarioSessaoOpt.get().getUsuario().getUsername());
        return ResponseEntity.ok().build();
    }

    public ResponseEntity sessionCheck(SessionCheckRequestVO data) {
        log.debug("Checando sess\u00e3o do usu\u00e1rio...");
        // Replies 404 when no session matches the token, 400 when the token of the latest session
        // found differs from the one sent, and 200 with true otherwise.
        var usuarioSessaoOpt = usuarioSessaoDAO.findLastSessionByToken(data.getToken());
        if (usuarioSessaoOpt.isEmpty()) {
            log.debug("Falha no session-check: Usuario nao encontrado");
            return ResponseEntity.notFound().build();
        }
        log.debug("Recuperando token da ultima sessao do usuario...");
        var lastSessionToken = usuarioSessaoOpt.get().getToken();
        if (!lastSessionToken.equals(data.getToken())) {
            log.debug("Falha no session-check: O token enviado est\u00e1 incorreto");
            return ResponseEntity.badRequest().build();
        }
        log.debug("A sess\u00e3o do usu\u00e1rio {} est\u00e1 ativa", usuarioSessaoOpt.get().getUsuario().getUsername());
        return ResponseEntity.ok(true);
    }
}
