-- Stands in for the data of the framework's Oracle database: the application owner, two users
-- (one inactive), three languages, one translated message and a few term definitions.

INSERT INTO fnd_user_tab (identity, description, oracle_user, web_user, active) VALUES
   ('IFSAPP', 'Application owner', 'IFSAPP', 'IFSAPP', 'TRUE'),
   ('ALAIN',  'Alain Prost',       'ALAIN',  'ALAIN',  'TRUE'),
   ('OLD',    'Former user',       NULL,     'OLD',    'FALSE');

INSERT INTO language_code_tab (lang_code, lang_code_rfc3066, description, status, nls_language, nls_territory) VALUES
   ('en', 'en-US', 'English', 'A', 'AMERICAN', 'AMERICA'),
   ('sv', 'sv-SE', 'Swedish', 'A', 'SWEDISH',  'SWEDEN'),
   ('de', 'de-DE', 'German',  'A', 'GERMAN',   'GERMANY');

INSERT INTO language_context (context_id, name, type, main_type) VALUES
   (1, 'ifs.fnd.sf.storage.Texts.GREETING', 'Message', 'JAVA'),
   (2, 'FndUser',                           'Entity',  'JAVA'),
   (3, 'UserInfo',                          'Activity', 'JAVA');

INSERT INTO language_attribute (context_id, attribute, long_prog_text) VALUES
   (1, 'Text', 'Hello'),
   (2, 'Text', 'A user of the application.'),
   (3, 'Text', 'Reads users and languages.');

INSERT INTO language_translation (context_id, attribute, lang_code, text) VALUES
   (1, 'Text', 'sv', 'Hej');

INSERT INTO term_usage_definition_tab (term_id, usage_id, basic_text, default_usage) VALUES
   ('IDENTITY', 'FND_USER', 'The name of a user.',  1),
   ('IDENTITY', 'PERSON',   'The id of a person.',  0),
   ('ACTIVE',   'FND_USER', 'Whether the user may log on.', 1);
