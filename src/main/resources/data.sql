-- First administrator, created only while no ADMIN exists; its password (admin12345) is in the README.
INSERT INTO usuario (username, email, empresa, password, dat_expiracao, via_segura, role, status)
SELECT 'admin', 'admin@localhost', 'Dalrero', '$2a$10$5BQWWJXPrh3E8vSEro7Q8.6k3QS0Aqlrr3.s0ZQCGFAkB35OsgFrq', NULL, 'GRANTED', 'ADMIN', 'ATIVO'
WHERE NOT EXISTS (SELECT 1 FROM usuario WHERE role = 'ADMIN');
