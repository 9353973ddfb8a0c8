/*
 * Runs a password reset by e-mail: createChangePasswordToken looks up the user by address,
 * replaces any earlier reset record with a new active six-character token valid for 30 minutes,
 * and mails it through sendSimpleMessage. validateChangePasswordToken lets a client check a token
 * without spending it, applying the same not-found, non-active and expired checks that
 * changeUserPassword applies before storing the encoded password. The reset record's status is the
 * shared state: only ATIVO tokens pass, and changeUserPassword sets USADO after saving the
 * password so the same token cannot pass again. Outcomes are returned as HTTP responses rather
 * than thrown.
 */
package br.com.dalrero.mail;

import br.com.dalrero.beans.EsqueciMinhaSenha;
import br.com.dalrero.beans.TokenEsqueciMinhaSenhaStatus;
import br.com.dalrero.beans.Usuario;
import br.com.dalrero.beans.VO.TokenTrocaDeSenhaRequestVO;
import br.com.dalrero.beans.VO.TrocaDeSenhaByUserRequestVO;
import br.com.dalrero.beans.VO.TrocaDeSenhaTokenRequestVO;
import br.com.dalrero.beans.dao.EsqueciMinhaSenhaDAO;
import br.com.dalrero.beans.dao.UsuarioDAO;

import jakarta.transaction.Transactional;

import java.security.SecureRandom;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class EmailService {
	
	private final Logger log = LoggerFactory.getLogger(EmailService.class);
	
	@Autowired
	private JavaMailSender emailSender;
	
	@Autowired
	EsqueciMinhaSenhaDAO esqueciMinhaSenhaDAO;
	
	@Autowired
	UsuarioDAO usuarioDAO;
	
	@Autowired
	private PasswordEncoder passwordEncoder;
	
	/**
	 * Sender address read from the mail configuration; used as the From of every message sent
	 * here.
	 */
	@Value("${spring.mail.username}")
    private String emailSenderUsername;
	
	/**
	 * Builds a plain-text message from the configured sender and hands it to the mail sender; any
	 * exception from send reaches the caller.
	 */
	public void sendSimpleMessage(String to, String subject, String text) {
	    SimpleMailMessage message = new SimpleMailMessage();
	    message.setFrom(emailSenderUsername);
	    message.setTo(to);
	    message.setSubject(subject);
	    message.setText(text);
	    emailSender.send(message);
	}
	
	public ResponseEntity changeUserPassword(TrocaDeSenhaByUserRequestVO data) {
		
	    log.debug("Inicializando troca de senha do usuário");
		// The lookup yields null when no record has this token, which becomes a 404 below.
		var esqueciMinhaSenha = esqueciMinhaSenhaDAO.findByTokenNovaSenha(data.getToken());
		
		if(esqueciMinhaSenha == null) {
			log.debug("Não foi possível achar este token em nosso sistema.");
			return ResponseEntity.notFound().build();
		}
		
		if(esqueciMinhaSenha.getStatus() != TokenEsqueciMinhaSenhaStatus.ATIVO) {
			log.debug("Token já utilizado anteriormente.");
			return ResponseEntity.badRequest().body("Token já utilizado anteriormente");
		}
		
		// A token is rejected only once its expiry is strictly past; with expiry 10:30, a request
		// at 10:29 passes.
		if(esqueciMinhaSenha.getDatHorExpiracaoToken().isBefore(LocalDateTime.now())) {
			log.debug("Token já expirado.");
			return ResponseEntity.badRequest().body("Token já expirado.");
		}
		
		// Runs after the token checks, so a short password on an expired token reports the expiry;
		// seven characters are rejected, eight accepted.
		if (data.getPassword().length() < 8) {
			log.debug("Tentativa de mudança de senha falhou: A nova senha deve conter no mínimo 8 caracteres");
			return ResponseEntity.badRequest().body("Sua senha deve ter no minimo 8 caracteres");
		}
		
		Usuario usuario = esqueciMinhaSenha.getUsuario();
		
		log.debug("Criptografando nova senha...");
		// Only the encoded form is stored on the user.
		String encryptedNewPassword = passwordEncoder.encode(data.getPassword());
		
		log.debug("Setando nova senha...");
		usuario.setPassword(encryptedNewPassword);
		usuarioDAO.save(usuario);
		log.debug("Nova senha definida com sucesso!");
		
		// Marked used only after the password save, so if that save throws, the token stays ATIVO.
		esqueciMinhaSenha.setStatus(TokenEsqueciMinhaSenhaStatus.USADO);
		esqueciMinhaSenhaDAO.save(esqueciMinhaSenha);
		log.debug("Status do token alterado para: UTILIZADO - impossibilitando-o de ser usado novamente");
		
		return ResponseEntity.ok("Senha alterada com sucesso!");
	}
	
	@Transactional
	public ResponseEntity createChangePasswordToken(TrocaDeSenhaTokenRequestVO data) {

		try {
			
			log.debug("Procurando usuário via email passado no rest...");
			Usuario usuario = usuarioDAO.findByEmail(data.getEmail());
			if (usuario == null) {
				log.debug("Usuário com o email {} não encontrado no sistema!", data.getEmail());
				return ResponseEntity.notFound().build();
			}
			
			log.debug("Deletando token antigo caso exista...");
			// Removing the user's earlier record first leaves one live token per user, so an older
			// code is no longer found.
			esqueciMinhaSenhaDAO.deleteByUserId(usuario.getId());
			
			log.debug("Gerando token...");
			// Thirty minutes here must match the validity stated in the e-mail text.
			var datHorExpiracaoToken = LocalDateTime.now().plusMinutes(30);
			var token = generateRandomAlphanumericString();
			
			esqueciMinhaSenhaDAO.save(new EsqueciMinhaSenha(usuario, datHorExpiracaoToken, token, TokenEsqueciMinhaSenhaStatus.ATIVO));
			log.debug("Salvo no banco de dados: token de redefinição de senha, status do token e identificador do usuário");
			
			log.debug("Construindo o e-mail para envio do token...");
			var text = """
					Olá, %s!
					
					Recebemos sua solicitação para redefinir sua senha. Aqui está o código para redefinição:
					
					Seu código de redefinição: %s
					
					Este código é válido por 30 minutos.
					
					Se você não solicitou esta redefinição, por favor, desconsidere esta mensagem.
					
					Para redefinir sua senha, use o código acima no nosso sistema :)
					""".formatted(usuario.getUsername(), token);
			
			log.debug("Enviando email...");
			sendSimpleMessage(data.getEmail(), "Redefinição de senha", text);
			log.debug("E-mail encaminhado com sucesso!");
			
			return ResponseEntity.ok().build();
			
		} catch (RuntimeException exception) {
			log.error(exception.getMessage());
			return ResponseEntity.badRequest().body(exception.getMessage());
		}

	}
	
	/**
	 * Same checks in the same order as changeUserPassword, but nothing is saved, so the token
	 * stays ATIVO and can still be used to change the password.
	 */
	public ResponseEntity validateChangePasswordToken(TokenTrocaDeSenhaRequestVO data) {
		
	    log.debug("Inicializando validação do token de redefinição de senha...");
		var esqueciMinhaSenha = esqueciMinhaSenhaDAO.findByTokenNovaSenha(data.getToken());
		
		if(esqueciMinhaSenha == null) {
			log.debug("Não foi possível achar este token em nosso sistema.");
			return ResponseEntity.notFound().build();
		}
		
		if(esqueciMinhaSenha.getStatus() != TokenEsqueciMinhaSenhaStatus.ATIVO) {
			log.debug("Token já utilizado anteriormente.");
			return ResponseEntity.badRequest().body("Token já utilizado anteriormente");
		}
		
		if(esqueciMinhaSenha.getDatHorExpiracaoToken().isBefore(LocalDateTime.now())) {
			log.debug("Token já expirado.");
			return ResponseEntity.badRequest().body("Token já expirado.");
		}
		
		log.debug("Token validado com sucesso!");
		return ResponseEntity.ok().build();
	}
	
	/**
	 * Draws code points 48 to 122 from SecureRandom and keeps the first six that are digits or
	 * letters; 58 to 64 and 91 to 96 are skipped, leaving 62 possible characters per position,
	 * giving tokens such as a1B9zQ.
	 */
	public String generateRandomAlphanumericString() {
	    int leftLimit = 48; // digit '0'
	    int rightLimit = 122; // letter 'z'
	    int targetStringLength = 6;
	    SecureRandom random = new SecureRandom();

	    // keeps only digits, upper-case and lower-case letters
	    return random.ints(leftLimit, rightLimit + 1).filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97)).limit(targetStringLength)
	          .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
	}
	
	

}
