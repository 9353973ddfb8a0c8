/*
 * Records login sessions. createSession stores a row with the user, the token and the login time.
 * closeSession stamps the logout time on the row found by its token. A session counts as open
 * while its logout time is null, which is the condition the session DAO queries filter on.
 */
package br.com.dalrero.services;

import br.com.dalrero.beans.Usuario;
import br.com.dalrero.beans.UsuarioSessao;
import br.com.dalrero.beans.dao.UsuarioSessaoDAO;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SessaoService {

    private Logger log = LoggerFactory.getLogger(SessaoService.class);

    @Autowired
    private UsuarioSessaoDAO usuarioSessaoDAO;

    public void createSession(Usuario usuario, String token) {
        UsuarioSessao sessao = new UsuarioSessao();
        sessao.setUsuario(usuario);
        sessao.setToken(token);
        // The login time orders sessions newest-first in the DAO queries.
        sessao.setDatHorLogin(LocalDateTime.now());
        usuarioSessaoDAO.save(sessao);
        log.debug("Sess\u00e3o criada para o usu\u00e1rio {}", usuario.getUsername());
    }

    public void closeSession(String token) {
        UsuarioSessao sessao = usuarioSessaoDAO.findByToken(token);
        sessao.setDatHorLogout(LocalDateTime.now());
        usuarioSessaoDAO.save(sessao);
        log.debug("Sess\u00e3o encerrada para o usu\u00e1rio {}", sessao.getUsuario().getUsername());
    }
}
