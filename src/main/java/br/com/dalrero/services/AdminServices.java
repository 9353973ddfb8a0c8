/*
 * Administrative user management: registration, role, ViaSegura access, password, suspension,
 * reactivation, expiration renewal, listing and deletion. Each operation first validates its input
 * and loads the user through UsuarioDAO. A failed check returns a 400 response with a message, or
 * a bare 404 when the user is missing; otherwise the method mutates the Usuario and saves it. Any
 * BusinessException raised inside the save blocks becomes a ResponseStatusException with status
 * 400. Listing and deletion also use UsuarioSessaoDAO, to read each user's last login and to
 * remove a user's sessions before the user itself.
 */
package br.com.dalrero.services;

import br.com.dalrero.beans.Usuario;
import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.UsuarioSessao;
import br.com.dalrero.beans.UsuarioStatus;
import br.com.dalrero.beans.VO.ListarUsuariosResponseVO;
import br.com.dalrero.beans.VO.RenewExpirationRequestVO;
import br.com.dalrero.beans.VO.TrocaDeCargoRequestVO;
import br.com.dalrero.beans.VO.TrocaDePermissaoViaSeguraRequestVO;
import br.com.dalrero.beans.VO.TrocaDeSenhaByAdminRequestVO;
import br.com.dalrero.beans.VO.UsuarioRegistroRequestVO;
import br.com.dalrero.beans.ViaSegura;
import br.com.dalrero.beans.dao.UsuarioDAO;
import br.com.dalrero.beans.dao.UsuarioSessaoDAO;
import br.com.dalrero.exceptions.BusinessException;
import br.com.dalrero.rests.AdminRestServices;

import jakarta.transaction.Transactional;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring bean whose DAOs and PasswordEncoder are field-injected, so it must be obtained from the
 * container rather than constructed with new.
 */
@Service
public class AdminServices {
    
    @Autowired
    private UsuarioDAO usuarioDAO;
    @Autowired
    private UsuarioSessaoDAO usuarioSessaoDAO;
    @Autowired
    private PasswordEncoder passwordEncoder;
    /**
     * The logger is created for AdminRestServices.class, so these entries appear under that
     * class's logger name rather than this one.
     */
    private static final Logger logger = LoggerFactory.getLogger(AdminRestServices.class);

    /**
     * The checks run in a fixed order, and the first failure wins: username taken, email taken,
     * password shorter than 8, expiration in the past. A request with both a taken username and a
     * short password therefore reports only the username.
     */
    public ResponseEntity registerUser(UsuarioRegistroRequestVO data) throws ResponseStatusException {
        logger.debug("Iniciando registro para o username {}", data.getUsername());
        // Existence is tested by comparing the lookup result with null, not with an Optional.
        if (usuarioDAO.findByUsername(data.getUsername()) != null) {
            logger.debug("Tentativa de registro falhou - username já registrado: {}", data.getUsername());
            return ResponseEntity.badRequest().body("Já existe um usuário registrado com este username.");
        }

        if (usuarioDAO.findByEmail(data.getEmail()) != null) {
            logger.debug("Tentativa de registro falhou - email já registrado: {}", data.getEmail());
            return ResponseEntity.badRequest().body("Já existe um usuário registrado com este email.");
        }

        // Length counts characters of the raw password before encoding, so "abcdefg" (7) is
        // rejected and "abcdefgh" (8) passes.
        if (data.getPassword().length() < 8) {
            logger.debug("Tentativa de registro falhou - a senha possui menos de 8 caracteres");
            return ResponseEntity.badRequest().body("Sua senha deve ter no minimo 8 caracteres");
        }

        // A null expiration skips the check and is stored as null. isBefore is strict, so today's
        // date is accepted and only yesterday or earlier is refused.
        if (data.getDatExpiracao() != null && data.getDatExpiracao().isBefore(LocalDate.now())) {
            logger.debug("Tentativa de registro falhou - a data de expiração definida ({}) é menor que a data atual ({})", data.getDatExpiracao(), LocalDate.now());
            return ResponseEntity.badRequest().body("A data de expiração não pode ser uma data passada.");
        }

        try {
            // Only the encoded value reaches the Usuario constructor, so the raw password is never
            // part of the saved entity.
            String encryptedPassword = passwordEncoder.encode(data.getPassword());
            Usuario newUser = new Usuario(data.getUsername(), data.getEmail(), data.getEmpresa(), encryptedPassword, data.getDatExpiracao(), data.getViaSegura(), data.getRole());
            // Every new user starts as ATIVO, whatever the request contains.
            newUser.setStatus(UsuarioStatus.ATIVO);
            logger.debug("Registrando novo usuário: username={} e role={}", data.getUsername(), data.getRole());
            usuarioDAO.save(newUser);
            logger.debug("Usuário salvo com sucesso no banco de dados!");
            return ResponseEntity.ok("Usuário criado com sucesso");
        } catch (BusinessException exception) {
            logger.error("Erro ao registrar usuário", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }
    }

    /**
     * Validates that both id and role are present, then returns 404 when no user has that id, and
     * 400 when the user already holds the requested role. Only a real change is saved.
     */
    public ResponseEntity changeUserRole(TrocaDeCargoRequestVO data) {
        logger.debug("Iniciando a alteração de cargo para o usuário de id {} e role atual: {}", data.getId(), data.getRole());
        if (data.getId() == null) {
            logger.debug("Tentativa de alteração de cargo falhou: O ID do usuário registrado não pode ser nulo");
            return ResponseEntity.badRequest().body("O ID do usuário não pode ser nulo.");
        }
        
        if (data.getRole() == null) {
            logger.debug("Tentativa de alteração de cargo falhou: O role passado não pode ser nulo");
            return ResponseEntity.badRequest().body("É necessário passar um cargo para realizar a alteração.");
        }

        // The null-id check above runs first so findById is never called with a null id.
        Optional<Usuario> usuarioOpt = usuarioDAO.findById(data.getId());
        if (usuarioOpt.isEmpty()) {
            logger.debug("Tentativa de alteração de cargo falhou: Usuário de id {} não foi encontrado no banco de dados", data.getId());
            return ResponseEntity.notFound().build();
        }

        try {
            UsuarioRole newRole = data.getRole();
            Usuario usuario = usuarioOpt.get();
            // UsuarioRole values are compared with ==, which is identity comparison on enum
            // constants.
            if (usuario.getRole() == newRole) {
                logger.debug("O usuário já possui o cargo {}", data.getRole());
                return ResponseEntity.badRequest().body("O usuário já possui este cargo!");
            }
            usuario.setRole(newRole);
            logger.debug("Alterando cargo do usuário: ID={} para role={}", data.getId(), data.getRole());
            usuarioDAO.save(usuario);
            logger.debug("Cargo do usuário de ID={} alterado com sucesso para role{}", data.getId(), data.getRole());
            // The confirmation text is built from the entity after setRole, so it reports the role
            // just assigned.
            return ResponseEntity.ok("Cargo do usuário de ID: " + usuario.getId() + " e USERNAME: " + usuario.getUsername() + " alterado com sucesso para " + usuario.getRole() + ".");
        }catch (BusinessException exception) {
            logger.error("Erro ao alterar cargo do usuário", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }  
    }

    /**
     * Same flow as changeUserRole, applied to the ViaSegura field: null checks, a 404 for an
     * unknown id, a 400 when the value is unchanged, and otherwise set and save.
     */
    public ResponseEntity changeViaSeguraAccess(TrocaDePermissaoViaSeguraRequestVO data) {
        logger.debug("Iniciando a alteração de cargo para o usuário de id {} e acesso ViaSegura atual: {}", data.getId(), data.getViaSegura());
        if (data.getId() == null) {
            logger.debug("Tentativa de alteração de permissão de acesso falhou: O ID do usuário registrado não pode ser nulo");
            return ResponseEntity.badRequest().body("O ID do usuário não pode ser nulo.");
        }
        
        if (data.getViaSegura() == null) {
            logger.debug("Tentativa de alteração de permissão de acesso falhou: O acesso passado não pode ser nulo");
            return ResponseEntity.badRequest().body("É necessário passar uma permissão de acesso para realizar a alteração.");
        }

        Optional<Usuario> usuarioOpt = usuarioDAO.findById(data.getId());
        if (usuarioOpt.isEmpty()) {
            logger.debug("Tentativa de alteração de permissão de acesso falhou: Usuário de id {} não foi encontrado no banco de dados", data.getId());
            return ResponseEntity.notFound().build();
        }

        try {
            ViaSegura viaSegura = data.getViaSegura();
            Usuario usuario = usuarioOpt.get();
            // Re-sending the current access value is reported as an error instead of being saved
            // again.
            if (usuario.getViaSegura() == viaSegura) {
                logger.debug("O usuário já possui o acesso do viaSegura={}", data.getViaSegura());
                return ResponseEntity.badRequest().body("O usuário já possui este acesso!");
            }
            usuario.setViaSegura(viaSegura);
            logger.debug("Alterando a permissão do usuário: ID={} para acesso={}", data.getId(), data.getViaSegura());
            usuarioDAO.save(usuario);
            logger.debug("Permissão do usuário de ID={} alterado com sucesso para acesso={}", data.getId(), data.getViaSegura());
            return ResponseEntity.ok("Acesso do usuário de ID: " + usuario.getId() + " e USERNAME: " + usuario.getUsername() + " alterado com sucesso para " + usuario.getViaSegura() + ".");
        }catch (BusinessException exception) {
            logger.error("Erro ao alterar cargo do usuário", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }  
    }

    /**
     * Lets an administrator set a new password for any user by id, with no check of the old
     * password. The new password is validated for presence and length before any database lookup.
     */
    public ResponseEntity changeUserPassword(TrocaDeSenhaByAdminRequestVO data){
        logger.debug("Iniciando troca de senha para o ID={}", data.getId());
        // For a non-null Integer, describeConstable returns a present Optional, so only a null id
        // reaches this branch.
        if (data.getId() == null || data.getId().describeConstable().isEmpty()) {
            logger.debug("Tentativa de mudança de senha falhou: O id do usuário não pode ser nulo");
            return ResponseEntity.badRequest().body("O ID do usuário não pode ser nulo.");
        }
        
        // The blank check comes before the length check, so a password of eight spaces is rejected
        // here even though its length is 8. It also keeps length() from being called on null.
        if (data.getPassword() == null || data.getPassword().isBlank()) {
            logger.debug("Tentativa de mudança de senha falhou: A nova senha não pode ser nula");
            return ResponseEntity.badRequest().body("É necessário passar uma senha para realizar a alteração.");
        }

        if (data.getPassword().length() < 8) {
            logger.debug("Tentativa de mudança de senha falhou: A nova senha deve conter no mínimo 8 caracteres");
            return ResponseEntity.badRequest().body("Sua senha deve ter no minimo 8 caracteres");
        }

        // The lookup happens only after all input checks pass, so invalid requests never query the
        // database.
        Optional<Usuario> usuarioOpt = usuarioDAO.findById(data.getId());
        if (usuarioOpt.isEmpty()) {
            logger.debug("Tentativa de mudança de senha falhou: Usuário de ID={} não encontrado no banco de dados.", data.getId());
            return ResponseEntity.notFound().build();
        }

        try {
            logger.debug("Criptografando a senha...");
            // The new password is encoded with the same PasswordEncoder used at registration, so
            // stored hashes stay in one format.
            String encryptedPassword = passwordEncoder.encode(data.getPassword());
            Usuario usuario = usuarioOpt.get();
            usuario.setPassword(encryptedPassword);
            logger.debug("Alterando senha do usuário {}...",usuarioOpt.get().getUsername());
            usuarioDAO.save(usuario);
            logger.debug("Alteração de senha realizada com sucesso para o usuário {}", usuarioOpt.get().getUsername());
            return ResponseEntity.ok("Senha alterada com sucesso.");
        }catch (BusinessException exception) {
            logger.debug("Erro ao alterar senha do usuário", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }      
    }

    /**
     * Builds one response VO per user from findAll, combining user fields with the last login
     * time. It returns 404 when there are no users at all.
     */
    public ResponseEntity<List<ListarUsuariosResponseVO>> listUsers() {
        logger.debug("Inicializando listagem de usuários...");
        List<Usuario> usuarios = usuarioDAO.findAll();
        List<ListarUsuariosResponseVO> usuariosResponseVOList = new ArrayList<>();

        try {
            for (Usuario usuario : usuarios) {
                Integer id = usuario.getId();
                // One session query is issued per user. A user who never logged in gets an empty
                // Optional, and the response carries a null login time.
                Optional<UsuarioSessao> session = usuarioSessaoDAO.findLastLoginByUserId(id);
                LocalDateTime loginTime = session.map(s -> s.getDatHorLogin()).orElse(null);
                // This method does not call save; EXPIRADO is applied to the loaded entity so that
                // the response reflects it. With a datExpiracao of yesterday the status becomes
                // EXPIRADO, with today it is left as stored, and a null date is never treated as
                // expired.
                if (usuario.getDatExpiracao() != null && usuario.getDatExpiracao().isBefore(LocalDate.now())) {
                    usuario.setStatus(UsuarioStatus.EXPIRADO);   
                }

                // The constructor argument order (id, username, empresa, email, role, viaSegura,
                // expiration, login, status) must match ListarUsuariosResponseVO's constructor.
                ListarUsuariosResponseVO usuariosResponseVO = new ListarUsuariosResponseVO(usuario.getId(), usuario.getUsername(), usuario.getEmpresa(), usuario.getEmail(),usuario.getRole(), usuario.getViaSegura(), usuario.getDatExpiracao(),loginTime, usuario.getStatus());
                usuariosResponseVOList.add(usuariosResponseVO);
                }
            
            // An empty user table yields 404 rather than 200 with an empty list.
            if (usuariosResponseVOList.isEmpty()) {
                logger.debug("Nenhum usuário encontrado no sistema.");
                return ResponseEntity.notFound().build();
            }
            logger.debug("Usuários listados com sucesso!");
            return ResponseEntity.ok(usuariosResponseVOList);
        }catch (BusinessException exception) {
            logger.error("Erro ao listar usuários do sistmea", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }
        
    }

    /**
     * Both deletions run in one transaction, so a failure while removing the user also rolls back
     * the session deletion.
     */
    @Transactional
    public ResponseEntity deleteUser(Integer id) {
        logger.debug("Iniciando processo de delete para o ID={}", id);
        // An unknown id returns 404 before anything is deleted.
        Optional<Usuario> usuarioOpt = usuarioDAO.findById(id);
        if (usuarioOpt.isEmpty()) {
            logger.debug("Não foi possível encontrar o ID={} no banco de dados.", id);
            return ResponseEntity.notFound().build();
        }

        try { 
            logger.debug("Deletando sessões do usuário...");
            // Sessions are removed before the user row, so no session rows remain that point at
            // the deleted id.
            usuarioSessaoDAO.deleteSessionsByUserId(id);
            logger.debug("Deletando usuário...");
            usuarioDAO.deleteById(id);
            logger.debug("Usuário de ID={} deletado com sucesso do banco de dados juntamente com suas sessões!", id);
            return ResponseEntity.ok("Usuário deletado com sucesso juntamente com suas sessoes!");
        }catch (BusinessException exception) {
            logger.error("Erro ao deletar usuário", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }
        
    }

    /**
     * Any status other than SUSPENSO, including ATIVO and EXPIRADO, is changed to SUSPENSO and
     * saved. Calling it again on a suspended user returns 400.
     */
    public ResponseEntity suspendUser(Integer id) {
        logger.debug("Iniciando procedimento e suspensão do usuário de ID={}", id);
        Usuario usuario = usuarioDAO.findById(id).orElse(null);
        if (usuario == null) {
            logger.debug("Tentativa de suspensão falhou: Não foi possível encontrar o usuário no banco de dados ou o valor é null");
            return ResponseEntity.notFound().build();
        }

        // The repeat request is refused before any write, so a second call causes no save.
        if (usuario.getStatus() == UsuarioStatus.SUSPENSO) {
            logger.debug("Tentativa de suspensão falhou: O usuário de ID={} já está suspenso.", id);
            return ResponseEntity.badRequest().body("Este usuário já está suspenso");
        }

        try {
            logger.debug("Suspendendo usuário de ID={}...", id);
            usuario.setStatus(UsuarioStatus.SUSPENSO);
            usuarioDAO.save(usuario);
            logger.debug("Usuário de ID={} suspenso com sucesso!", id);
            return ResponseEntity.ok("Usuário suspenso com sucesso");
        }catch (BusinessException exception) {
            logger.error("Erro ao suspender usuário", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }
    }

    /**
     * Any status other than ATIVO, such as SUSPENSO or EXPIRADO, becomes ATIVO. datExpiracao is
     * left alone, so a user whose date has already passed is shown as EXPIRADO again by the next
     * listUsers call unless renewUserExpiration is also used.
     */
    public ResponseEntity activateUser(Integer id) {
        logger.debug("Iniciando processo de reativação para o ID={}", id);
        Usuario usuario = usuarioDAO.findById(id).orElse(null);
        if (usuario == null) {
            logger.debug("Tentativa de reativação falhou: não foi possível encontrar o usuário no banco de dados ou o valor é null");
            return ResponseEntity.notFound().build();
        }

        if (usuario.getStatus() == UsuarioStatus.ATIVO) {
            logger.debug("Tentativa de reativação falhou: o usuário de ID={} já se encontra como ATIVO", id);
            return ResponseEntity.badRequest().body("Este usuário já está ativo.");
        }

        try {
            logger.debug("Reativando usuário de ID={}", id);
            usuario.setStatus(UsuarioStatus.ATIVO);
            usuarioDAO.save(usuario);
            logger.debug("Usuário de ID={} reativado com sucesso!", id);
            return ResponseEntity.ok("Usuário reativado com sucesso");
        }catch (BusinessException exception) {
            logger.error("Erro ao reativar usuário", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }
    }

    /**
     * Replaces the user's expiration date after checking that the user exists and that the new
     * date is not in the past. Status is not touched here.
     */
    public ResponseEntity renewUserExpiration(Integer id, RenewExpirationRequestVO data) {
        logger.debug("Inicializando renovação de data de expiração do usuário...");
        Usuario usuario = usuarioDAO.findById(id).orElse(null);
        if (usuario == null) {
            logger.debug("Tentativa de renovação falhou: não foi possível encontrar o usuário no banco de dados ou o valor é null");
            return ResponseEntity.notFound().build();
        }

        // isBefore is strict, so renewing to today's date is accepted and only earlier dates get
        // 400.
        if (data.getExpDate().isBefore(LocalDate.now())){
            logger.debug("Tentativa de renovação falhou: a data que você passou é anterior a de hoje", id);
            return ResponseEntity.badRequest().body("Por favor, envie uma data válida.");
        }

        try {
            logger.debug("Renovando data de expiração do usuário de ID={}", id);
            // The new date overwrites the old one whether it is earlier or later than the current
            // expiration.
            usuario.setDatExpiracao(data.getExpDate());
            usuarioDAO.save(usuario);
            logger.debug("Usuário de ID={} com data de expiração renovada para: {} com sucesso!", id, usuario.getDatExpiracao());
            return ResponseEntity.ok("Usuário com data de expiração renovada com sucesso");
        }catch (BusinessException exception) {
            logger.error("Erro ao renovar usuário", exception);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exception.getMessage());
        }
    }
    
}
