-- The app's local database: one statement per line, run when the database is created.
CREATE TABLE COUNTRY (country_id INTEGER PRIMARY KEY, country_name TEXT, country_short_name TEXT, country_iso_code TEXT, country_code TEXT);
CREATE TABLE GROUPS (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, group_id INTEGER, group_name TEXT);
CREATE TABLE USER_PHONENUMBER (phone_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_name TEXT, phone_number TEXT);
INSERT INTO COUNTRY VALUES (1, 'Afghanistan', 'AF', 'AFG', '93');
INSERT INTO COUNTRY VALUES (2, 'Albania', 'AL', 'ALB', '355');
INSERT INTO COUNTRY VALUES (3, 'Algeria', 'DZ', 'DZA', '213');
INSERT INTO COUNTRY VALUES (4, 'American Samoa', 'AS', 'ASM', '1');
INSERT INTO COUNTRY VALUES (5, 'Andorra', 'AD', 'AND', '376');
INSERT INTO COUNTRY VALUES (6, 'Angola', 'AO', 'AGO', '244');
INSERT INTO COUNTRY VALUES (7, 'Anguilla', 'AI', 'AIA', '1');
INSERT INTO COUNTRY VALUES (8, 'Antigua & Barbuda', 'AG', 'ATG', '1');
INSERT INTO COUNTRY VALUES (9, 'Argentina', 'AR', 'ARG', '54');
INSERT INTO COUNTRY VALUES (10, 'Armenia', 'AM', 'ARM', '374');
INSERT INTO COUNTRY VALUES (11, 'Aruba', 'AW', 'ABW', '297');
INSERT INTO COUNTRY VALUES (12, 'Ascension Island', 'AC', 'AC', '247');
INSERT INTO COUNTRY VALUES (13, 'Australia', 'AU', 'AUS', '61');
INSERT INTO COUNTRY VALUES (14, 'Austria', 'AT', 'AUT', '43');
INSERT INTO COUNTRY VALUES (15, 'Azerbaijan', 'AZ', 'AZE', '994');
INSERT INTO COUNTRY VALUES (16, 'Bahamas', 'BS', 'BHS', '1');
INSERT INTO COUNTRY VALUES (17, 'Bahrain', 'BH', 'BHR', '973');
INSERT INTO COUNTRY VALUES (18, 'Bangladesh', 'BD', 'BGD', '880');
INSERT INTO COUNTRY VALUES (19, 'Barbados', 'BB', 'BRB', '1');
INSERT INTO COUNTRY VALUES (20, 'Belarus', 'BY', 'BLR', '375');
INSERT INTO COUNTRY VALUES (21, 'Belgium', 'BE', 'BEL', '32');
INSERT INTO COUNTRY VALUES (22, 'Belize', 'BZ', 'BLZ', '501');
INSERT INTO COUNTRY VALUES (23, 'Benin', 'BJ', 'BEN', '229');
INSERT INTO COUNTRY VALUES (24, 'Bermuda', 'BM', 'BMU', '1');
INSERT INTO COUNTRY VALUES (25, 'Bhutan', 'BT', 'BTN', '975');
INSERT INTO COUNTRY VALUES (26, 'Bolivia', 'BO', 'BOL', '591');
INSERT INTO COUNTRY VALUES (27, 'Bosnia & Herzegovina', 'BA', 'BIH', '387');
INSERT INTO COUNTRY VALUES (28, 'Botswana', 'BW', 'BWA', '267');
INSERT INTO COUNTRY VALUES (29, 'Brazil', 'BR', 'BRA', '55');
INSERT INTO COUNTRY VALUES (30, 'British Indian Ocean Territory', 'IO', 'IOT', '246');
INSERT INTO COUNTRY VALUES (31, 'British Virgin Islands', 'VG', 'VGB', '1');
INSERT INTO COUNTRY VALUES (32, 'Brunei', 'BN', 'BRN', '673');
INSERT INTO COUNTRY VALUES (33, 'Bulgaria', 'BG', 'BGR', '359');
INSERT INTO COUNTRY VALUES (34, 'Burkina Faso', 'BF', 'BFA', '226');
INSERT INTO COUNTRY VALUES (35, 'Burundi', 'BI', 'BDI', '257');
INSERT INTO COUNTRY VALUES (36, 'Cambodia', 'KH', 'KHM', '855');
INSERT INTO COUNTRY VALUES (37, 'Cameroon', 'CM', 'CMR', '237');
INSERT INTO COUNTRY VALUES (38, 'Canada', 'CA', 'CAN', '1');
INSERT INTO COUNTRY VALUES (39, 'Cape Verde', 'CV', 'CPV', '238');
INSERT INTO COUNTRY VALUES (40, 'Caribbean Netherlands', 'BQ', 'BES', '599');
INSERT INTO COUNTRY VALUES (41, 'Cayman Islands', 'KY', 'CYM', '1');
INSERT INTO COUNTRY VALUES (42, 'Central African Republic', 'CF', 'CAF', '236');
INSERT INTO COUNTRY VALUES (43, 'Chad', 'TD', 'TCD', '235');
INSERT INTO COUNTRY VALUES (44, 'Chile', 'CL', 'CHL', '56');
INSERT INTO COUNTRY VALUES (45, 'China', 'CN', 'CHN', '86');
INSERT INTO COUNTRY VALUES (46, 'Christmas Island', 'CX', 'CXR', '61');
INSERT INTO COUNTRY VALUES (47, 'Cocos (Keeling) Islands', 'CC', 'CCK', '61');
INSERT INTO COUNTRY VALUES (48, 'Colombia', 'CO', 'COL', '57');
INSERT INTO COUNTRY VALUES (49, 'Comoros', 'KM', 'COM', '269');
INSERT INTO COUNTRY VALUES (50, 'Congo - Brazzaville', 'CG', 'COG', '242');
INSERT INTO COUNTRY VALUES (51, 'Congo - Kinshasa', 'CD', 'COD', '243');
INSERT INTO COUNTRY VALUES (52, 'Cook Islands', 'CK', 'COK', '682');
INSERT INTO COUNTRY VALUES (53, 'Costa Rica', 'CR', 'CRI', '506');
INSERT INTO COUNTRY VALUES (54, 'Croatia', 'HR', 'HRV', '385');
INSERT INTO COUNTRY VALUES (55, 'Cuba', 'CU', 'CUB', '53');
INSERT INTO COUNTRY VALUES (56, 'Curaçao', 'CW', 'CUW', '599');
INSERT INTO COUNTRY VALUES (57, 'Cyprus', 'CY', 'CYP', '357');
INSERT INTO COUNTRY VALUES (58, 'Czechia', 'CZ', 'CZE', '420');
INSERT INTO COUNTRY VALUES (59, 'Côte d’Ivoire', 'CI', 'CIV', '225');
INSERT INTO COUNTRY VALUES (60, 'Denmark', 'DK', 'DNK', '45');
INSERT INTO COUNTRY VALUES (61, 'Djibouti', 'DJ', 'DJI', '253');
INSERT INTO COUNTRY VALUES (62, 'Dominica', 'DM', 'DMA', '1');
INSERT INTO COUNTRY VALUES (63, 'Dominican Republic', 'DO', 'DOM', '1');
INSERT INTO COUNTRY VALUES (64, 'Ecuador', 'EC', 'ECU', '593');
INSERT INTO COUNTRY VALUES (65, 'Egypt', 'EG', 'EGY', '20');
INSERT INTO COUNTRY VALUES (66, 'El Salvador', 'SV', 'SLV', '503');
INSERT INTO COUNTRY VALUES (67, 'Equatorial Guinea', 'GQ', 'GNQ', '240');
INSERT INTO COUNTRY VALUES (68, 'Eritrea', 'ER', 'ERI', '291');
INSERT INTO COUNTRY VALUES (69, 'Estonia', 'EE', 'EST', '372');
INSERT INTO COUNTRY VALUES (70, 'Eswatini', 'SZ', 'SWZ', '268');
INSERT INTO COUNTRY VALUES (71, 'Ethiopia', 'ET', 'ETH', '251');
INSERT INTO COUNTRY VALUES (72, 'Falkland Islands', 'FK', 'FLK', '500');
INSERT INTO COUNTRY VALUES (73, 'Faroe Islands', 'FO', 'FRO', '298');
INSERT INTO COUNTRY VALUES (74, 'Fiji', 'FJ', 'FJI', '679');
INSERT INTO COUNTRY VALUES (75, 'Finland', 'FI', 'FIN', '358');
INSERT INTO COUNTRY VALUES (76, 'France', 'FR', 'FRA', '33');
INSERT INTO COUNTRY VALUES (77, 'French Guiana', 'GF', 'GUF', '594');
INSERT INTO COUNTRY VALUES (78, 'French Polynesia', 'PF', 'PYF', '689');
INSERT INTO COUNTRY VALUES (79, 'Gabon', 'GA', 'GAB', '241');
INSERT INTO COUNTRY VALUES (80, 'Gambia', 'GM', 'GMB', '220');
INSERT INTO COUNTRY VALUES (81, 'Georgia', 'GE', 'GEO', '995');
INSERT INTO COUNTRY VALUES (82, 'Germany', 'DE', 'DEU', '49');
INSERT INTO COUNTRY VALUES (83, 'Ghana', 'GH', 'GHA', '233');
INSERT INTO COUNTRY VALUES (84, 'Gibraltar', 'GI', 'GIB', '350');
INSERT INTO COUNTRY VALUES (85, 'Greece', 'GR', 'GRC', '30');
INSERT INTO COUNTRY VALUES (86, 'Greenland', 'GL', 'GRL', '299');
INSERT INTO COUNTRY VALUES (87, 'Grenada', 'GD', 'GRD', '1');
INSERT INTO COUNTRY VALUES (88, 'Guadeloupe', 'GP', 'GLP', '590');
INSERT INTO COUNTRY VALUES (89, 'Guam', 'GU', 'GUM', '1');
INSERT INTO COUNTRY VALUES (90, 'Guatemala', 'GT', 'GTM', '502');
INSERT INTO COUNTRY VALUES (91, 'Guernsey', 'GG', 'GGY', '44');
INSERT INTO COUNTRY VALUES (92, 'Guinea', 'GN', 'GIN', '224');
INSERT INTO COUNTRY VALUES (93, 'Guinea-Bissau', 'GW', 'GNB', '245');
INSERT INTO COUNTRY VALUES (94, 'Guyana', 'GY', 'GUY', '592');
INSERT INTO COUNTRY VALUES (95, 'Haiti', 'HT', 'HTI', '509');
INSERT INTO COUNTRY VALUES (96, 'Honduras', 'HN', 'HND', '504');
INSERT INTO COUNTRY VALUES (97, 'Hong Kong SAR China', 'HK', 'HKG', '852');
INSERT INTO COUNTRY VALUES (98, 'Hungary', 'HU', 'HUN', '36');
INSERT INTO COUNTRY VALUES (99, 'Iceland', 'IS', 'ISL', '354');
INSERT INTO COUNTRY VALUES (100, 'India', 'IN', 'IND', '91');
INSERT INTO COUNTRY VALUES (101, 'Indonesia', 'ID', 'IDN', '62');
INSERT INTO COUNTRY VALUES (102, 'Iran', 'IR', 'IRN', '98');
INSERT INTO COUNTRY VALUES (103, 'Iraq', 'IQ', 'IRQ', '964');
INSERT INTO COUNTRY VALUES (104, 'Ireland', 'IE', 'IRL', '353');
INSERT INTO COUNTRY VALUES (105, 'Isle of Man', 'IM', 'IMN', '44');
INSERT INTO COUNTRY VALUES (106, 'Israel', 'IL', 'ISR', '972');
INSERT INTO COUNTRY VALUES (107, 'Italy', 'IT', 'ITA', '39');
INSERT INTO COUNTRY VALUES (108, 'Jamaica', 'JM', 'JAM', '1');
INSERT INTO COUNTRY VALUES (109, 'Japan', 'JP', 'JPN', '81');
INSERT INTO COUNTRY VALUES (110, 'Jersey', 'JE', 'JEY', '44');
INSERT INTO COUNTRY VALUES (111, 'Jordan', 'JO', 'JOR', '962');
INSERT INTO COUNTRY VALUES (112, 'Kazakhstan', 'KZ', 'KAZ', '7');
INSERT INTO COUNTRY VALUES (113, 'Kenya', 'KE', 'KEN', '254');
INSERT INTO COUNTRY VALUES (114, 'Kiribati', 'KI', 'KIR', '686');
INSERT INTO COUNTRY VALUES (115, 'Kosovo', 'XK', 'XK', '383');
INSERT INTO COUNTRY VALUES (116, 'Kuwait', 'KW', 'KWT', '965');
INSERT INTO COUNTRY VALUES (117, 'Kyrgyzstan', 'KG', 'KGZ', '996');
INSERT INTO COUNTRY VALUES (118, 'Laos', 'LA', 'LAO', '856');
INSERT INTO COUNTRY VALUES (119, 'Latvia', 'LV', 'LVA', '371');
INSERT INTO COUNTRY VALUES (120, 'Lebanon', 'LB', 'LBN', '961');
INSERT INTO COUNTRY VALUES (121, 'Lesotho', 'LS', 'LSO', '266');
INSERT INTO COUNTRY VALUES (122, 'Liberia', 'LR', 'LBR', '231');
INSERT INTO COUNTRY VALUES (123, 'Libya', 'LY', 'LBY', '218');
INSERT INTO COUNTRY VALUES (124, 'Liechtenstein', 'LI', 'LIE', '423');
INSERT INTO COUNTRY VALUES (125, 'Lithuania', 'LT', 'LTU', '370');
INSERT INTO COUNTRY VALUES (126, 'Luxembourg', 'LU', 'LUX', '352');
INSERT INTO COUNTRY VALUES (127, 'Macao SAR China', 'MO', 'MAC', '853');
INSERT INTO COUNTRY VALUES (128, 'Madagascar', 'MG', 'MDG', '261');
INSERT INTO COUNTRY VALUES (129, 'Malawi', 'MW', 'MWI', '265');
INSERT INTO COUNTRY VALUES (130, 'Malaysia', 'MY', 'MYS', '60');
INSERT INTO COUNTRY VALUES (131, 'Maldives', 'MV', 'MDV', '960');
INSERT INTO COUNTRY VALUES (132, 'Mali', 'ML', 'MLI', '223');
INSERT INTO COUNTRY VALUES (133, 'Malta', 'MT', 'MLT', '356');
INSERT INTO COUNTRY VALUES (134, 'Marshall Islands', 'MH', 'MHL', '692');
INSERT INTO COUNTRY VALUES (135, 'Martinique', 'MQ', 'MTQ', '596');
INSERT INTO COUNTRY VALUES (136, 'Mauritania', 'MR', 'MRT', '222');
INSERT INTO COUNTRY VALUES (137, 'Mauritius', 'MU', 'MUS', '230');
INSERT INTO COUNTRY VALUES (138, 'Mayotte', 'YT', 'MYT', '262');
INSERT INTO COUNTRY VALUES (139, 'Mexico', 'MX', 'MEX', '52');
INSERT INTO COUNTRY VALUES (140, 'Micronesia', 'FM', 'FSM', '691');
INSERT INTO COUNTRY VALUES (141, 'Moldova', 'MD', 'MDA', '373');
INSERT INTO COUNTRY VALUES (142, 'Monaco', 'MC', 'MCO', '377');
INSERT INTO COUNTRY VALUES (143, 'Mongolia', 'MN', 'MNG', '976');
INSERT INTO COUNTRY VALUES (144, 'Montenegro', 'ME', 'MNE', '382');
INSERT INTO COUNTRY VALUES (145, 'Montserrat', 'MS', 'MSR', '1');
INSERT INTO COUNTRY VALUES (146, 'Morocco', 'MA', 'MAR', '212');
INSERT INTO COUNTRY VALUES (147, 'Mozambique', 'MZ', 'MOZ', '258');
INSERT INTO COUNTRY VALUES (148, 'Myanmar (Burma)', 'MM', 'MMR', '95');
INSERT INTO COUNTRY VALUES (149, 'Namibia', 'NA', 'NAM', '264');
INSERT INTO COUNTRY VALUES (150, 'Nauru', 'NR', 'NRU', '674');
INSERT INTO COUNTRY VALUES (151, 'Nepal', 'NP', 'NPL', '977');
INSERT INTO COUNTRY VALUES (152, 'Netherlands', 'NL', 'NLD', '31');
INSERT INTO COUNTRY VALUES (153, 'New Caledonia', 'NC', 'NCL', '687');
INSERT INTO COUNTRY VALUES (154, 'New Zealand', 'NZ', 'NZL', '64');
INSERT INTO COUNTRY VALUES (155, 'Nicaragua', 'NI', 'NIC', '505');
INSERT INTO COUNTRY VALUES (156, 'Niger', 'NE', 'NER', '227');
INSERT INTO COUNTRY VALUES (157, 'Nigeria', 'NG', 'NGA', '234');
INSERT INTO COUNTRY VALUES (158, 'Niue', 'NU', 'NIU', '683');
INSERT INTO COUNTRY VALUES (159, 'Norfolk Island', 'NF', 'NFK', '672');
INSERT INTO COUNTRY VALUES (160, 'North Korea', 'KP', 'PRK', '850');
INSERT INTO COUNTRY VALUES (161, 'North Macedonia', 'MK', 'MKD', '389');
INSERT INTO COUNTRY VALUES (162, 'Northern Mariana Islands', 'MP', 'MNP', '1');
INSERT INTO COUNTRY VALUES (163, 'Norway', 'NO', 'NOR', '47');
INSERT INTO COUNTRY VALUES (164, 'Oman', 'OM', 'OMN', '968');
INSERT INTO COUNTRY VALUES (165, 'Pakistan', 'PK', 'PAK', '92');
INSERT INTO COUNTRY VALUES (166, 'Palau', 'PW', 'PLW', '680');
INSERT INTO COUNTRY VALUES (167, 'Palestinian Territories', 'PS', 'PSE', '970');
INSERT INTO COUNTRY VALUES (168, 'Panama', 'PA', 'PAN', '507');
INSERT INTO COUNTRY VALUES (169, 'Papua New Guinea', 'PG', 'PNG', '675');
INSERT INTO COUNTRY VALUES (170, 'Paraguay', 'PY', 'PRY', '595');
INSERT INTO COUNTRY VALUES (171, 'Peru', 'PE', 'PER', '51');
INSERT INTO COUNTRY VALUES (172, 'Philippines', 'PH', 'PHL', '63');
INSERT INTO COUNTRY VALUES (173, 'Poland', 'PL', 'POL', '48');
INSERT INTO COUNTRY VALUES (174, 'Portugal', 'PT', 'PRT', '351');
INSERT INTO COUNTRY VALUES (175, 'Puerto Rico', 'PR', 'PRI', '1');
INSERT INTO COUNTRY VALUES (176, 'Qatar', 'QA', 'QAT', '974');
INSERT INTO COUNTRY VALUES (177, 'Romania', 'RO', 'ROU', '40');
INSERT INTO COUNTRY VALUES (178, 'Russia', 'RU', 'RUS', '7');
INSERT INTO COUNTRY VALUES (179, 'Rwanda', 'RW', 'RWA', '250');
INSERT INTO COUNTRY VALUES (180, 'Réunion', 'RE', 'REU', '262');
INSERT INTO COUNTRY VALUES (181, 'Samoa', 'WS', 'WSM', '685');
INSERT INTO COUNTRY VALUES (182, 'San Marino', 'SM', 'SMR', '378');
INSERT INTO COUNTRY VALUES (183, 'Saudi Arabia', 'SA', 'SAU', '966');
INSERT INTO COUNTRY VALUES (184, 'Senegal', 'SN', 'SEN', '221');
INSERT INTO COUNTRY VALUES (185, 'Serbia', 'RS', 'SRB', '381');
INSERT INTO COUNTRY VALUES (186, 'Seychelles', 'SC', 'SYC', '248');
INSERT INTO COUNTRY VALUES (187, 'Sierra Leone', 'SL', 'SLE', '232');
INSERT INTO COUNTRY VALUES (188, 'Singapore', 'SG', 'SGP', '65');
INSERT INTO COUNTRY VALUES (189, 'Sint Maarten', 'SX', 'SXM', '1');
INSERT INTO COUNTRY VALUES (190, 'Slovakia', 'SK', 'SVK', '421');
INSERT INTO COUNTRY VALUES (191, 'Slovenia', 'SI', 'SVN', '386');
INSERT INTO COUNTRY VALUES (192, 'Solomon Islands', 'SB', 'SLB', '677');
INSERT INTO COUNTRY VALUES (193, 'Somalia', 'SO', 'SOM', '252');
INSERT INTO COUNTRY VALUES (194, 'South Africa', 'ZA', 'ZAF', '27');
INSERT INTO COUNTRY VALUES (195, 'South Korea', 'KR', 'KOR', '82');
INSERT INTO COUNTRY VALUES (196, 'South Sudan', 'SS', 'SSD', '211');
INSERT INTO COUNTRY VALUES (197, 'Spain', 'ES', 'ESP', '34');
INSERT INTO COUNTRY VALUES (198, 'Sri Lanka', 'LK', 'LKA', '94');
INSERT INTO COUNTRY VALUES (199, 'St. Barthélemy', 'BL', 'BLM', '590');
INSERT INTO COUNTRY VALUES (200, 'St. Helena', 'SH', 'SHN', '290');
INSERT INTO COUNTRY VALUES (201, 'St. Kitts & Nevis', 'KN', 'KNA', '1');
INSERT INTO COUNTRY VALUES (202, 'St. Lucia', 'LC', 'LCA', '1');
INSERT INTO COUNTRY VALUES (203, 'St. Martin', 'MF', 'MAF', '590');
INSERT INTO COUNTRY VALUES (204, 'St. Pierre & Miquelon', 'PM', 'SPM', '508');
INSERT INTO COUNTRY VALUES (205, 'St. Vincent & Grenadines', 'VC', 'VCT', '1');
INSERT INTO COUNTRY VALUES (206, 'Sudan', 'SD', 'SDN', '249');
INSERT INTO COUNTRY VALUES (207, 'Suriname', 'SR', 'SUR', '597');
INSERT INTO COUNTRY VALUES (208, 'Svalbard & Jan Mayen', 'SJ', 'SJM', '47');
INSERT INTO COUNTRY VALUES (209, 'Sweden', 'SE', 'SWE', '46');
INSERT INTO COUNTRY VALUES (210, 'Switzerland', 'CH', 'CHE', '41');
INSERT INTO COUNTRY VALUES (211, 'Syria', 'SY', 'SYR', '963');
INSERT INTO COUNTRY VALUES (212, 'São Tomé & Príncipe', 'ST', 'STP', '239');
INSERT INTO COUNTRY VALUES (213, 'Taiwan', 'TW', 'TWN', '886');
INSERT INTO COUNTRY VALUES (214, 'Tajikistan', 'TJ', 'TJK', '992');
INSERT INTO COUNTRY VALUES (215, 'Tanzania', 'TZ', 'TZA', '255');
INSERT INTO COUNTRY VALUES (216, 'Thailand', 'TH', 'THA', '66');
INSERT INTO COUNTRY VALUES (217, 'Timor-Leste', 'TL', 'TLS', '670');
INSERT INTO COUNTRY VALUES (218, 'Togo', 'TG', 'TGO', '228');
INSERT INTO COUNTRY VALUES (219, 'Tokelau', 'TK', 'TKL', '690');
INSERT INTO COUNTRY VALUES (220, 'Tonga', 'TO', 'TON', '676');
INSERT INTO COUNTRY VALUES (221, 'Trinidad & Tobago', 'TT', 'TTO', '1');
INSERT INTO COUNTRY VALUES (222, 'Tristan da Cunha', 'TA', 'TA', '290');
INSERT INTO COUNTRY VALUES (223, 'Tunisia', 'TN', 'TUN', '216');
INSERT INTO COUNTRY VALUES (224, 'Turkey', 'TR', 'TUR', '90');
INSERT INTO COUNTRY VALUES (225, 'Turkmenistan', 'TM', 'TKM', '993');
INSERT INTO COUNTRY VALUES (226, 'Turks & Caicos Islands', 'TC', 'TCA', '1');
INSERT INTO COUNTRY VALUES (227, 'Tuvalu', 'TV', 'TUV', '688');
INSERT INTO COUNTRY VALUES (228, 'U.S. Virgin Islands', 'VI', 'VIR', '1');
INSERT INTO COUNTRY VALUES (229, 'Uganda', 'UG', 'UGA', '256');
INSERT INTO COUNTRY VALUES (230, 'Ukraine', 'UA', 'UKR', '380');
INSERT INTO COUNTRY VALUES (231, 'United Arab Emirates', 'AE', 'ARE', '971');
INSERT INTO COUNTRY VALUES (232, 'United Kingdom', 'GB', 'GBR', '44');
INSERT INTO COUNTRY VALUES (233, 'United States', 'US', 'USA', '1');
INSERT INTO COUNTRY VALUES (234, 'Uruguay', 'UY', 'URY', '598');
INSERT INTO COUNTRY VALUES (235, 'Uzbekistan', 'UZ', 'UZB', '998');
INSERT INTO COUNTRY VALUES (236, 'Vanuatu', 'VU', 'VUT', '678');
INSERT INTO COUNTRY VALUES (237, 'Vatican City', 'VA', 'VAT', '39');
INSERT INTO COUNTRY VALUES (238, 'Venezuela', 'VE', 'VEN', '58');
INSERT INTO COUNTRY VALUES (239, 'Vietnam', 'VN', 'VNM', '84');
INSERT INTO COUNTRY VALUES (240, 'Wallis & Futuna', 'WF', 'WLF', '681');
INSERT INTO COUNTRY VALUES (241, 'Western Sahara', 'EH', 'ESH', '212');
INSERT INTO COUNTRY VALUES (242, 'Yemen', 'YE', 'YEM', '967');
INSERT INTO COUNTRY VALUES (243, 'Zambia', 'ZM', 'ZMB', '260');
INSERT INTO COUNTRY VALUES (244, 'Zimbabwe', 'ZW', 'ZWE', '263');
INSERT INTO COUNTRY VALUES (245, 'Åland Islands', 'AX', 'ALA', '358');
CREATE TABLE SELLING_DEVICE (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, category_id TEXT, product_id TEXT, model_id TEXT, device_id TEXT, model_name TEXT, date_manufacture TEXT);
CREATE TABLE SERVICE_REQUEST (id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, mobile_number TEXT, country_code TEXT, service_desc TEXT, service_status TEXT, service_request_id TEXT, date TEXT, time TEXT, user_device_id TEXT, qr_code TEXT, dealer_id TEXT, dealer_name TEXT, user_id TEXT, in_prog_date TEXT, in_prog_time TEXT, closed_date TEXT, closed_time TEXT, in_prog_user TEXT, closed_user TEXT, in_prog_remark TEXT, closed_remark TEXT, sync INTEGER);
CREATE TABLE SUB_USER (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, shared_user_id TEXT, sub_user_code TEXT, user_name TEXT, mobile_number TEXT);
CREATE TABLE SUB_USER_CONTROLLER (id INTEGER PRIMARY KEY AUTOINCREMENT, share_user_id TEXT, user_device_id TEXT, device_name TEXT, device_id TEXT, sim_number TEXT, dnd_status TEXT);
CREATE TABLE NOTIFICATION (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, controller_id TEXT, msg_id TEXT, msg_code TEXT, msg_desc TEXT, check_flag TEXT, sync_flag INTEGER);
CREATE TABLE FAULT_SMS (id INTEGER PRIMARY KEY AUTOINCREMENT, controller_id TEXT, user_id TEXT, code TEXT, fault_text TEXT, is_status TEXT, sync_flag INTEGER, sms_date TEXT, sms_time TEXT, sms_body TEXT);
-- accounts and profile: the states of the state picker (by COUNTRY.country_id), and the signed-in user's registration
CREATE TABLE STATE (state_id INTEGER PRIMARY KEY, country_id INTEGER, state_name TEXT, state_code TEXT);
CREATE TABLE USER_REGISTRATION (user_id TEXT PRIMARY KEY, user_name TEXT, country_code TEXT, mobile_number TEXT, language TEXT, password TEXT, user_type TEXT, address_one TEXT, address_two TEXT, village TEXT, town TEXT, city TEXT, state TEXT, country TEXT, postal_code TEXT, email TEXT, mac_address TEXT, device_token TEXT);
INSERT INTO STATE VALUES (1, 100, 'Andaman and Nicobar Islands', 'AN');
INSERT INTO STATE VALUES (2, 100, 'Andhra Pradesh', 'AP');
INSERT INTO STATE VALUES (3, 100, 'Arunachal Pradesh', 'AR');
INSERT INTO STATE VALUES (4, 100, 'Assam', 'AS');
INSERT INTO STATE VALUES (5, 100, 'Bihar', 'BR');
INSERT INTO STATE VALUES (6, 100, 'Chandigarh', 'CH');
INSERT INTO STATE VALUES (7, 100, 'Chhattisgarh', 'CT');
INSERT INTO STATE VALUES (8, 100, 'Dadra and Nagar Haveli and Daman and Diu', 'DH');
INSERT INTO STATE VALUES (9, 100, 'Delhi', 'DL');
INSERT INTO STATE VALUES (10, 100, 'Goa', 'GA');
INSERT INTO STATE VALUES (11, 100, 'Gujarat', 'GJ');
INSERT INTO STATE VALUES (12, 100, 'Haryana', 'HR');
INSERT INTO STATE VALUES (13, 100, 'Himachal Pradesh', 'HP');
INSERT INTO STATE VALUES (14, 100, 'Jammu and Kashmir', 'JK');
INSERT INTO STATE VALUES (15, 100, 'Jharkhand', 'JH');
INSERT INTO STATE VALUES (16, 100, 'Karnataka', 'KA');
INSERT INTO STATE VALUES (17, 100, 'Kerala', 'KL');
INSERT INTO STATE VALUES (18, 100, 'Ladakh', 'LA');
INSERT INTO STATE VALUES (19, 100, 'Lakshadweep', 'LD');
INSERT INTO STATE VALUES (20, 100, 'Madhya Pradesh', 'MP');
INSERT INTO STATE VALUES (21, 100, 'Maharashtra', 'MH');
INSERT INTO STATE VALUES (22, 100, 'Manipur', 'MN');
INSERT INTO STATE VALUES (23, 100, 'Meghalaya', 'ML');
INSERT INTO STATE VALUES (24, 100, 'Mizoram', 'MZ');
INSERT INTO STATE VALUES (25, 100, 'Nagaland', 'NL');
INSERT INTO STATE VALUES (26, 100, 'Odisha', 'OR');
INSERT INTO STATE VALUES (27, 100, 'Puducherry', 'PY');
INSERT INTO STATE VALUES (28, 100, 'Punjab', 'PB');
INSERT INTO STATE VALUES (29, 100, 'Rajasthan', 'RJ');
INSERT INTO STATE VALUES (30, 100, 'Sikkim', 'SK');
INSERT INTO STATE VALUES (31, 100, 'Tamil Nadu', 'TN');
INSERT INTO STATE VALUES (32, 100, 'Telangana', 'TG');
INSERT INTO STATE VALUES (33, 100, 'Tripura', 'TR');
INSERT INTO STATE VALUES (34, 100, 'Uttar Pradesh', 'UP');
INSERT INTO STATE VALUES (35, 100, 'Uttarakhand', 'UT');
INSERT INTO STATE VALUES (36, 100, 'West Bengal', 'WB');
CREATE TABLE NODE_CATEGORY (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, category_id TEXT, category_name TEXT);
CREATE TABLE NODES (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, node_id TEXT, category_id TEXT, node_name TEXT, qr_code TEXT, user_name TEXT, mobile_number TEXT, model_name TEXT, date_manufacture TEXT, node_flag INTEGER);
CREATE TABLE MAPPED_NODES (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, node_id TEXT, controller_id TEXT, serial_no TEXT, category_name TEXT);
CREATE TABLE COMMON_IDS (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, controller_id TEXT, node_id TEXT, node_row_id INTEGER, category_name TEXT, serial_no_list TEXT, order_number TEXT, sms_format TEXT);
-- programs, zones, settings (programs, zones, zone sets, valve and node status, standalone, program names)
CREATE TABLE PROGRAMS (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, controller_id TEXT, program_id INTEGER, program_name TEXT, sync_flag INTEGER);
CREATE TABLE USER_PROGRAM (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, controller_id TEXT, program_id TEXT, node_id TEXT, zone_id TEXT, zone_name TEXT, node INTEGER);
CREATE TABLE SETTINGS (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, controller_id TEXT, reference_id TEXT, menu_setting_id TEXT, send_data TEXT, received_data TEXT, sms_format TEXT, sync_flag INTEGER);
-- settings menus: the controller's settings tree as shipped, and the entries the user hid
CREATE TABLE SETTINGS_MENU (menu_setting_id INTEGER, reference_id INTEGER, menu_item TEXT, template_type TEXT, template_json TEXT, sub_menu_count TEXT, program_id TEXT, sms_format TEXT, program_flag TEXT, PRIMARY KEY (reference_id, menu_setting_id))
CREATE TABLE HIDDEN_MENU (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, controller_id TEXT, reference_id INTEGER, sub_menu_id INTEGER, sync_flag INTEGER, active_flag INTEGER, method TEXT)
INSERT INTO SETTINGS_MENU VALUES (1, 0, 'WATER PUMP CONTROLLER', '0', '', '3', '', '', '')
INSERT INTO SETTINGS_MENU VALUES (2, 0, 'AGRI IRRIGATION', '0', '', '6', '', '', '')
INSERT INTO SETTINGS_MENU VALUES (3, 0, 'CONTROLLER SETTINGS', '0', '', '5', '', '', '')
INSERT INTO SETTINGS_MENU VALUES (330, 0, 'CCTV CONFIGURATION', '2', '', '0', '', '{"CCTV001": "CCTV"}', '')
INSERT INTO SETTINGS_MENU VALUES (332, 0, 'NOTIFICATION', '0', '', '0', '', '', '')
INSERT INTO SETTINGS_MENU VALUES (15, 1, 'SET DATE AND TIME', '11', '', '0', '', '{"WPCIS003": "WPDATETIME"}', '')
INSERT INTO SETTINGS_MENU VALUES (24, 1, 'CHECK SIGNAL STRENGTH', '11', '', '0', '', '{"WPCIS019": "WPSIGNAL"}', '')
INSERT INTO SETTINGS_MENU VALUES (10, 1, 'MOTOR SETTINGS', '19', '', '0', '', '{"D001": "MOTORON", "D002": "MOTOROFF", "D003": "MOTORSTATUS"}', '')
INSERT INTO SETTINGS_MENU VALUES (53, 2, 'Program 1', '0', '', '6', '1', '', '')
INSERT INTO SETTINGS_MENU VALUES (54, 2, 'Program 2', '0', '', '6', '2', '', '')
INSERT INTO SETTINGS_MENU VALUES (55, 2, 'Program 3', '0', '', '6', '3', '', '')
INSERT INTO SETTINGS_MENU VALUES (56, 2, 'Program 4', '0', '', '6', '4', '', '')
INSERT INTO SETTINGS_MENU VALUES (57, 2, 'Program 5', '0', '', '6', '5', '', '')
INSERT INTO SETTINGS_MENU VALUES (58, 2, 'Program 6', '0', '', '6', '6', '', '')
INSERT INTO SETTINGS_MENU VALUES (61, 53, 'Timer Mode', '22', '', '0', '1', '{"P1001": "SETP1"}', '')
INSERT INTO SETTINGS_MENU VALUES (62, 53, 'Flow Mode', '23', '', '0', '1', '{"P1001": "SETP1"}', '')
INSERT INTO SETTINGS_MENU VALUES (63, 53, 'Moisture Mode', '24', '', '0', '1', '{"P1001": "SETP1"}', '')
INSERT INTO SETTINGS_MENU VALUES (64, 53, 'Level Mode', '24', '', '0', '1', '{"P1001": "SETP1"}', '')
INSERT INTO SETTINGS_MENU VALUES (65, 53, 'Time Based Fertilizer', '0', '', '4', '1', '', '')
INSERT INTO SETTINGS_MENU VALUES (66, 53, 'Flow Based Fertilizer', '0', '', '4', '1', '', '')
INSERT INTO SETTINGS_MENU VALUES (400, 65, 'F1', '22', '', '0', '1', '{"FT001": "FERTTIMEP1F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (404, 66, 'F1', '23', '', '0', '1', '{"FT001": "FERTFLOWP1F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (401, 65, 'F2', '22', '', '0', '1', '{"FT001": "FERTTIMEP1F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (405, 66, 'F2', '23', '', '0', '1', '{"FT001": "FERTFLOWP1F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (402, 65, 'F3', '22', '', '0', '1', '{"FT001": "FERTTIMEP1F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (406, 66, 'F3', '23', '', '0', '1', '{"FT001": "FERTFLOWP1F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (403, 65, 'F4', '22', '', '0', '1', '{"FT001": "FERTTIMEP1F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (407, 66, 'F4', '23', '', '0', '1', '{"FT001": "FERTFLOWP1F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (67, 54, 'Timer Mode', '22', '', '0', '2', '{"P1001": "SETP2"}', '')
INSERT INTO SETTINGS_MENU VALUES (68, 54, 'Flow Mode', '23', '', '0', '2', '{"P1001": "SETP2"}', '')
INSERT INTO SETTINGS_MENU VALUES (69, 54, 'Moisture Mode', '24', '', '0', '2', '{"P1001": "SETP2"}', '')
INSERT INTO SETTINGS_MENU VALUES (70, 54, 'Level Mode', '24', '', '0', '2', '{"P1001": "SETP2"}', '')
INSERT INTO SETTINGS_MENU VALUES (71, 54, 'Time Based Fertilizer', '0', '', '4', '2', '', '')
INSERT INTO SETTINGS_MENU VALUES (72, 54, 'Flow Based Fertilizer', '0', '', '4', '2', '', '')
INSERT INTO SETTINGS_MENU VALUES (408, 71, 'F1', '22', '', '0', '2', '{"FT001": "FERTTIMEP2F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (412, 72, 'F1', '23', '', '0', '2', '{"FT001": "FERTFLOWP2F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (409, 71, 'F2', '22', '', '0', '2', '{"FT001": "FERTTIMEP2F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (413, 72, 'F2', '23', '', '0', '2', '{"FT001": "FERTFLOWP2F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (410, 71, 'F3', '22', '', '0', '2', '{"FT001": "FERTTIMEP2F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (414, 72, 'F3', '23', '', '0', '2', '{"FT001": "FERTFLOWP2F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (411, 71, 'F4', '22', '', '0', '2', '{"FT001": "FERTTIMEP2F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (415, 72, 'F4', '23', '', '0', '2', '{"FT001": "FERTFLOWP2F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (73, 55, 'Timer Mode', '22', '', '0', '3', '{"P1001": "SETP3"}', '')
INSERT INTO SETTINGS_MENU VALUES (74, 55, 'Flow Mode', '23', '', '0', '3', '{"P1001": "SETP3"}', '')
INSERT INTO SETTINGS_MENU VALUES (75, 55, 'Moisture Mode', '24', '', '0', '3', '{"P1001": "SETP3"}', '')
INSERT INTO SETTINGS_MENU VALUES (76, 55, 'Level Mode', '24', '', '0', '3', '{"P1001": "SETP3"}', '')
INSERT INTO SETTINGS_MENU VALUES (77, 55, 'Time Based Fertilizer', '0', '', '4', '3', '', '')
INSERT INTO SETTINGS_MENU VALUES (78, 55, 'Flow Based Fertilizer', '0', '', '4', '3', '', '')
INSERT INTO SETTINGS_MENU VALUES (416, 77, 'F1', '22', '', '0', '3', '{"FT001": "FERTTIMEP3F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (420, 78, 'F1', '23', '', '0', '3', '{"FT001": "FERTFLOWP3F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (417, 77, 'F2', '22', '', '0', '3', '{"FT001": "FERTTIMEP3F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (421, 78, 'F2', '23', '', '0', '3', '{"FT001": "FERTFLOWP3F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (418, 77, 'F3', '22', '', '0', '3', '{"FT001": "FERTTIMEP3F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (422, 78, 'F3', '23', '', '0', '3', '{"FT001": "FERTFLOWP3F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (419, 77, 'F4', '22', '', '0', '3', '{"FT001": "FERTTIMEP3F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (423, 78, 'F4', '23', '', '0', '3', '{"FT001": "FERTFLOWP3F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (79, 56, 'Timer Mode', '22', '', '0', '4', '{"P1001": "SETP4"}', '')
INSERT INTO SETTINGS_MENU VALUES (80, 56, 'Flow Mode', '23', '', '0', '4', '{"P1001": "SETP4"}', '')
INSERT INTO SETTINGS_MENU VALUES (81, 56, 'Moisture Mode', '24', '', '0', '4', '{"P1001": "SETP4"}', '')
INSERT INTO SETTINGS_MENU VALUES (82, 56, 'Level Mode', '24', '', '0', '4', '{"P1001": "SETP4"}', '')
INSERT INTO SETTINGS_MENU VALUES (83, 56, 'Time Based Fertilizer', '0', '', '4', '4', '', '')
INSERT INTO SETTINGS_MENU VALUES (84, 56, 'Flow Based Fertilizer', '0', '', '4', '4', '', '')
INSERT INTO SETTINGS_MENU VALUES (424, 83, 'F1', '22', '', '0', '4', '{"FT001": "FERTTIMEP4F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (428, 84, 'F1', '23', '', '0', '4', '{"FT001": "FERTFLOWP4F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (425, 83, 'F2', '22', '', '0', '4', '{"FT001": "FERTTIMEP4F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (429, 84, 'F2', '23', '', '0', '4', '{"FT001": "FERTFLOWP4F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (426, 83, 'F3', '22', '', '0', '4', '{"FT001": "FERTTIMEP4F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (430, 84, 'F3', '23', '', '0', '4', '{"FT001": "FERTFLOWP4F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (427, 83, 'F4', '22', '', '0', '4', '{"FT001": "FERTTIMEP4F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (431, 84, 'F4', '23', '', '0', '4', '{"FT001": "FERTFLOWP4F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (85, 57, 'Timer Mode', '22', '', '0', '5', '{"P1001": "SETP5"}', '')
INSERT INTO SETTINGS_MENU VALUES (86, 57, 'Flow Mode', '23', '', '0', '5', '{"P1001": "SETP5"}', '')
INSERT INTO SETTINGS_MENU VALUES (87, 57, 'Moisture Mode', '24', '', '0', '5', '{"P1001": "SETP5"}', '')
INSERT INTO SETTINGS_MENU VALUES (88, 57, 'Level Mode', '24', '', '0', '5', '{"P1001": "SETP5"}', '')
INSERT INTO SETTINGS_MENU VALUES (89, 57, 'Time Based Fertilizer', '0', '', '4', '5', '', '')
INSERT INTO SETTINGS_MENU VALUES (90, 57, 'Flow Based Fertilizer', '0', '', '4', '5', '', '')
INSERT INTO SETTINGS_MENU VALUES (432, 89, 'F1', '22', '', '0', '5', '{"FT001": "FERTTIMEP5F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (436, 90, 'F1', '23', '', '0', '5', '{"FT001": "FERTFLOWP5F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (433, 89, 'F2', '22', '', '0', '5', '{"FT001": "FERTTIMEP5F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (437, 90, 'F2', '23', '', '0', '5', '{"FT001": "FERTFLOWP5F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (434, 89, 'F3', '22', '', '0', '5', '{"FT001": "FERTTIMEP5F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (438, 90, 'F3', '23', '', '0', '5', '{"FT001": "FERTFLOWP5F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (435, 89, 'F4', '22', '', '0', '5', '{"FT001": "FERTTIMEP5F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (439, 90, 'F4', '23', '', '0', '5', '{"FT001": "FERTFLOWP5F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (91, 58, 'Timer Mode', '22', '', '0', '6', '{"P1001": "SETP6"}', '')
INSERT INTO SETTINGS_MENU VALUES (92, 58, 'Flow Mode', '23', '', '0', '6', '{"P1001": "SETP6"}', '')
INSERT INTO SETTINGS_MENU VALUES (93, 58, 'Moisture Mode', '24', '', '0', '6', '{"P1001": "SETP6"}', '')
INSERT INTO SETTINGS_MENU VALUES (94, 58, 'Level Mode', '24', '', '0', '6', '{"P1001": "SETP6"}', '')
INSERT INTO SETTINGS_MENU VALUES (95, 58, 'Time Based Fertilizer', '0', '', '4', '6', '', '')
INSERT INTO SETTINGS_MENU VALUES (96, 58, 'Flow Based Fertilizer', '0', '', '4', '6', '', '')
INSERT INTO SETTINGS_MENU VALUES (440, 95, 'F1', '22', '', '0', '6', '{"FT001": "FERTTIMEP6F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (444, 96, 'F1', '23', '', '0', '6', '{"FT001": "FERTFLOWP6F1"}', '')
INSERT INTO SETTINGS_MENU VALUES (441, 95, 'F2', '22', '', '0', '6', '{"FT001": "FERTTIMEP6F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (445, 96, 'F2', '23', '', '0', '6', '{"FT001": "FERTFLOWP6F2"}', '')
INSERT INTO SETTINGS_MENU VALUES (442, 95, 'F3', '22', '', '0', '6', '{"FT001": "FERTTIMEP6F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (446, 96, 'F3', '23', '', '0', '6', '{"FT001": "FERTFLOWP6F3"}', '')
INSERT INTO SETTINGS_MENU VALUES (443, 95, 'F4', '22', '', '0', '6', '{"FT001": "FERTTIMEP6F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (447, 96, 'F4', '23', '', '0', '6', '{"FT001": "FERTFLOWP6F4"}', '')
INSERT INTO SETTINGS_MENU VALUES (118, 3, 'SET DATE AND TIME', '11', '', '0', '', '{"LSET006": "SETDATETIME"}', '')
INSERT INTO SETTINGS_MENU VALUES (120, 3, 'CHECK SIGNAL STRENGTH', '11', '', '0', '', '{"LSET009": "SIGNAL"}', '')
INSERT INTO SETTINGS_MENU VALUES (122, 3, 'CONTROLLER STATUS', '11', '', '0', '', '{"LSET013": "STATUS"}', '')
INSERT INTO SETTINGS_MENU VALUES (182, 3, 'PROGRAM SELECT', '32', '', '0', '', '{"PS001": "PROGSEL"}', '1')
INSERT INTO SETTINGS_MENU VALUES (4, 3, 'SMS SETTINGS', '0', '', '1', '', '', '')
INSERT INTO SETTINGS_MENU VALUES (5, 4, 'SMS LIMIT', '20', '', '0', '', '{"LSET001": "SMSLIMIT"}', '')
INSERT INTO SETTINGS_MENU VALUES (97, 60, 'VALVE ON/OFF', '53', '{"scanData": [{"toggleType": "VALVE 1"}, {"toggleType": "VALVE 2"}, {"toggleType": "VALVE 3"}, {"toggleType": "VALVE 4"}]}', '0', '', '{"D001": "VALVE1", "D002": "VALVE2", "D003": "VALVE3", "D004": "VALVE4", "D005": "VALVE5", "D006": "VALVE6", "D007": "VALVE7", "D008": "VALVE8"}', '')
INSERT INTO SETTINGS_MENU VALUES (101, 60, 'CHANGE FROM', '28', '', '0', '', '{"CF001": "CHANGEFROM"}', '')
INSERT INTO SETTINGS_MENU VALUES (106, 60, 'PROGRAM SELECT', '32', '', '0', '', '{"PS001": "PROGSEL"}', '')
INSERT INTO SETTINGS_MENU VALUES (149, 60, 'CONTROLLER STATUS', '11', '', '0', '', '{"LSET013": "STATUS"}', '')
INSERT INTO SETTINGS_MENU VALUES (102, 60, 'COMMON CALIBRATION', '52', '', '0', '', '{"C001": "CALIBRATE", "C002": "VCALIBRATE"}', '')
INSERT INTO SETTINGS_MENU VALUES (103, 60, 'FERTILIZER ON/OFF', '26', '', '0', '', '{"FS001": "FERTON", "FS002": "FERTOFF"}', '')
INSERT INTO SETTINGS_MENU VALUES (104, 60, 'ADJUST PERCENTAGE', '49', '', '0', '', '{"AP001": "ADJUSTPERCENT"}', '')
INSERT INTO SETTINGS_MENU VALUES (105, 60, 'DRIP SETTINGS', '0', '', '1', '', '', '')
INSERT INTO SETTINGS_MENU VALUES (107, 105, 'LAST ZONE DELAY', '29', '', '0', '', '{"DL001": "DELAY"}', '')
CREATE TABLE CONTROLLER (id INTEGER PRIMARY KEY AUTOINCREMENT, controller_id TEXT, user_id TEXT, group_id INTEGER, own_device INTEGER, sim_number TEXT, device_name TEXT, device_id TEXT, status TEXT, sms_count TEXT, ctrl_latest_msg TEXT, operation_mode TEXT, gprs_mode TEXT, dnd_status TEXT, mob_cctv TEXT, wap_ip TEXT, wap_port TEXT, wps_ip TEXT, wps_port TEXT, ctrl_status_flag TEXT, sync_status INTEGER, motor_status TEXT, program_no TEXT, user_program_name TEXT, zone_no TEXT, zone_run_time TEXT, zone_remaining_time TEXT, set_flow TEXT, rem_flow TEXT, msg_desc TEXT, share_user_id TEXT, share_user_name TEXT, group_name TEXT, sub_user_id TEXT);
-- controllers: what the customer-device, service-request and controller screens keep besides the device lists' columns
ALTER TABLE CONTROLLER ADD COLUMN customer_id TEXT;
ALTER TABLE CONTROLLER ADD COLUMN customer_name TEXT;
ALTER TABLE CONTROLLER ADD COLUMN customer_number TEXT;
ALTER TABLE CONTROLLER ADD COLUMN mobile_country_code TEXT;
ALTER TABLE CONTROLLER ADD COLUMN dealer_id TEXT;
ALTER TABLE CONTROLLER ADD COLUMN dealer_name TEXT;
ALTER TABLE CONTROLLER ADD COLUMN model_name TEXT;
ALTER TABLE CONTROLLER ADD COLUMN date_of_manufacture TEXT;
ALTER TABLE CONTROLLER ADD COLUMN service_dealer_name TEXT;
ALTER TABLE CONTROLLER ADD COLUMN service_dealer_mobile_number TEXT;
ALTER TABLE CONTROLLER ADD COLUMN manual_status TEXT;
ALTER TABLE CONTROLLER ADD COLUMN cctv_status_flag INTEGER;
ALTER TABLE CONTROLLER ADD COLUMN app_sms_mode TEXT;
ALTER TABLE CONTROLLER ADD COLUMN product_id TEXT;
ALTER TABLE CONTROLLER ADD COLUMN product_desc TEXT;
ALTER TABLE CONTROLLER ADD COLUMN category_name TEXT;
-- sync: the kind of change a controller row waits to send (MOTOR_ON_OFF), null when there is none
ALTER TABLE CONTROLLER ADD COLUMN sync_type TEXT;
