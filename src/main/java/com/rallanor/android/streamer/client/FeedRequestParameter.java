package com.rallanor.android.streamer.client;

// List of Feed Parameters
public enum FeedRequestParameter {
	/**
	 * Zero marks the undefined parameter, and no other constant uses it. Real parameters start at
	 * 16, and the groups are roughly aligned to multiples of 16 (16 name, 32 prices, 48 volumes,
	 * 64 flags, 96 sizes, 160 trades, 192 orders, 224 times).
	 */
	P_UNDEFINED(0),		// Undefined

	P_SYMBOL(16),		// Symbol - P-Picture
	P_NAME(17),		// Short/full received symbol name - P-Picture/L-Link
	P_CHANGE(32),		// Trade change - P-Picture
	P_CHANGE_PC(33),		// Percentage trade change - P-Picture
	P_CUR_PRICE(34),		// Received trade price - P-Picture
	P_BID_PRICE(35),		// Best bid price - P-Picture
	P_OFFER_PRICE(36),		// Best offer price - P-Picture
	P_MID_PRICE(37),		// Mid price - P-Picture
	P_SPREAD(38),		// Bid/offer spread (offer less bid) - P-Picture
	P_SPREAD_PC(39),		// Bid/offer spread as a percentage - P-Picture
	P_OPEN_PRICE(40),		// Open price - P-Picture
	P_HIGH_PRICE(41),		// High price - P-Picture
	P_LOW_PRICE(42),		// Low price - P-Picture
	P_CLOSE_PRICE(43),		// Close price (previous close price) - P-Picture
	P_LAST_CHANGE_TIME(44),		// Last change in (cur price, bid, offer) time - P-Picture/P-Time
	P_OPEN_CHANGE(45),		// Open and previous close price change - P-Picture
	P_OPEN_CHANGE_PC(46),		// Open and previous close price change as a percentage - P-Picture
	P_VOLUME(48),		// Volume - P-Volume (aggregated)
	P_BUY_VOLUME(49),		// Buy volume - P-Volume (aggregated)
	P_SELL_VOLUME(50),		// Sell volume - P-Volume (aggregated)
	P_UNKNOWN_VOLUME(51),		// Volume with an unknown buy/sell indication - P-Volume (aggregated)
	P_BUY_SELL_UNKNOWN(52),		// Buy/sell volume unknown - P-Int
	P_BUY_PC(53),		// Buy percentage of total volume - P-Percentage
	P_SELL_PC(54),		// Sell percentage of total volume - P-Percentage
	P_UNKNOWN_PC(55),		// Percentage with unknown buy/sell indication - P-Percentage
	P_V1_LAST_CHANGE_TIME(56),		// Trade time - P-TimeSec
	/**
	 * This differs from P_V1_LAST_CHANGE_TIME only in the appended " @" text, so both must be kept
	 * as separate codes.
	 */
	P_V1_LAST_CHANGE_TIME_WITH_AT(57),		// Trade Time with a literal " @" appended - P-TimeSec
	P_FLAGS(64),		// MIT flags - P-Flags
	/**
	 * This shares the 64 to 68 flag block with P_FLAGS. It is a second view of the same 32-bit
	 * flags, exposed as an integer.
	 */
	P_LONG_FLAGS(65), 	 		// Parameter implementing a view of the 32-bit MIT flags as an integer 
	P_V1_CHANGE_ARROW(66), 	 		// Up arrow character if change is greater than o and down arrow otherwise - P-Picture
	P_V1_A_FLAG(67), 	 		// A up arrow character if this parameter's value is 0x0001 and a null character otherwise - P-Picture
	P_V1_EX_MARKER(68), 	 		// D down arrow character if this parameter's value is 0x0001 and a null character otherwise - P-Picture
	P_NEWS_COUNT_BB(74),	 		// Incremented each time BB is called for this symbol  - P-Int
	P_NEWS_COUNT_NEWS_ALL(75),	 		// Incremented each time headlines appears for this symbol in the InfoTVUK page  - P-Int
	P_NEWS_COUNT_NEWS_REG(76),	 		// Incremented each time headlines appears for this symbol in the RegNews page  - P-Int
	P_NEWS_COUNT_NEWS_NON_REG(77),	 	// Incremented each time headlines appears for this symbol in the NonRegNews page  - P-Int
	P_FEED_CURRENCY(79), 	 		// The currency of the symbol - P-Picture
	P_YEST_BID(80), 	 		// Best bid price as at the previous day's close - P-Picture
	P_YEST_OFFER(81), 	 		// Best offer price as at the previous day's close - P-Picture
	/**
	 * This is described as carrying the same value as P_CLOSE_PRICE, but it has its own code, 82.
	 */
	P_YEST_CLOSE(82), 		// Previous close price (this is the same as the close price) - P-Picture
	P_BID_SIZE(96), 	 		// Best bid size - P-Int
	P_OFFER_SIZE(97), 	 		// Best offer size - P-Int
	P_OPEN_INTEREST(112),  		// Open Interest - P-Int
	P_LSE_REFERENCE_PRICE(113),  		// LSE Reference Price - P-Picture
	P_LSE_DAILY_VWAP(114),  		// LSE Daily VWAP - P-Picture
	P_LSE_UNCROSSING_PRICE(115),  		// LSE Uncrossing Price - P-Picture
	P_LSE_UNCROSSING_VOLUME(116),  		// LSE Uncrossing Volume - P-Int
	P_LSE_AUCTION_TIME(117),  		// LSE Auction Time - P-Time
	P_TRADE_PRICE_0(160),  		// Trade price field 1 - P-Picture
	P_TRADE_PRICE_1(161),  		// Trade price field 2 - P-Picture
	P_TRADE_PRICE_2(162),  		// Trade price field 3 - P-Picture
	P_TRADE_PRICE_3(163),  		// Trade price field 4 - P-Picture
	P_TRADE_PRICE_4(164),  		// Trade price field 5 - P-Picture
	P_TRADE_SIZE(165),  		// Trade size - P-Int
	P_TRADE_TIME(166),  		// Trade time - P-Time
	P_TRADE_TYPE(167),  		// Trade type - P-Picture
	P_TRADE_HIGH(168),  		// Trade high - P-Picture
	P_TRADE_LOW(169),  		// Trade low - P-Picture
	P_NUM_TRADES(170),  		// Number of trades used in calculating VWAP - P-Int
	P_NUM_ORDERS_AT_BID(192),  		// Number of orders at best bid - P-Int
	P_VOLUME_ORDERS_AT_BID(193),  		// Volume of orders at best bid - P-Int
	P_NUM_ORDERS_AT_OFFER(194),  		// Number of orders at best offer - P-Int
	P_VOLUME_ORDERS_AT_OFFER(195),  		// Volume of orders at best offer - P-Volume (aggregated)
	P_NUM_BUY_ORDERS(196),  		// Number of buy orders in Level I depth in orders packet - P-Int
	P_NUM_SELL_ORDERS(197),  		// Number of sell orders in Level I depth in orders packet - P-Int
	P_AVG_BUY_ORDER(198),  		// Average buy order size in Level I depth in orders packet - P-Int
	P_AVG_SELL_ORDER(199),  		// Average sell order size in Level I depth in orders packet - P-Int
	P_BUY_ORDER_VOLUME(200),  		// Total volume of buy orders in Level I depth in orders packet - P-Volume (aggregated)
	P_SELL_ORDER_VOLUME(201),  		// Total volume of orders in Level I depth in orders packets - P-Volume (aggregated)
	P_BUY_VWAP(202),  		// Buy VWAP - P-Picture
	P_SELL_VWAP(203),  		// Sell VWAP - P-Picture
	P_TIME(224),  		// Time - P-Time
	P_TEST_CLOCK(225),  		// Test clock - P-Int
	P_DELAYED(226),  		// Delay status of the data - P-Int
	/**
	 * The space before the parenthesis does not change the constant; its code is 227.
	 */
	P_OPEN_TIME (227),  	// Open time - P-Time
	P_CLOSE_TIME(228),  	// Close time - P-Time

	//Index Trades Parameters
	
	P_TRADES_TIME(256),  		// Trade Time of the Bundle - P-Time
	/**
	 * Trades codes run from 256 upward, with 270 and 271 left unused before the buy/sell ratio at
	 * 272. The non-contiguous values mean that no code here can be derived by counting constants.
	 */
	P_TRADES_PRICE(257),  		// Trade Price in the Bundle - P-Picture
	P_TRADES_SIZE(258),  		// Trade Size in the Bundle - P-Int
	P_TRADES_TYPE(259),  		// Trade Type in the Bundle -  P-Picture
	P_TRADES_EXCHANGE(260),  	// Trade Exchange - P-String
	P_TRADES_BID(261),  		// Depth Best Bid - P-Picture
	P_TRADES_OFFER(262),  		// Depth Best Offer - P-Picture
	/**
	 * The type names P-Integer and P-Int both appear in these descriptions, next to each other in
	 * this group.
	 */
	P_TRADES_BUY_SIZE(263),  		// Depth Bid Size Sum - P-Integer
	P_TRADES_SELL_SIZE(264),  	// Depth Offer size Sum - P-Integer
	P_TRADES_UNKNOWN_SIZE(265),  	// Depth Unknown size Sum - P-Integer
	P_TRADES_BUY_VOLUME(266),  	// Depth Bid Volume Sum - P-Volume
	P_TRADES_SELL_VOLUME(267),  	// Depth Offer Volume Sum - P-Volume
	P_TRADES_UNKNOWN_VOLUME(268),  		// Depth Unknown Volume Sum - P-Volume
	P_TRADES_NUMBER(269),  		// Bundle Number of Trades - P-Integer
	/**
	 * The name says unknown buy/sell, but the description says uptick percentage. The code 272 is
	 * the value that matters.
	 */
	P_TRADES_BUY_SELL_UNKNOWN(272),  	// Trade Buy-Sell Ratio Percentage of Uptick Shares - P-Int
	P_TRADES_FLAGS(273),  		// Depth Flags - P-Flags
	P_V1_TRADES_CODE(278),  		// ISO code of the Trade venue - P-Picture/L-Code
	
	
// Index Orders Parameters


	P_TRADES_LIST_COMMAND(511), 	//Special for Streamer - parameter for submission list of Index Trade Parameter


	/**
	 * Bid order codes start at 512 and offer order codes start at 768, so the offer code for the
	 * same field is the bid code + 256. For example, bid price 514 pairs with offer price 770, and
	 * the v1 bid time 516 pairs with the v1 offer time 772.
	 */
	P_ORDERS_BID_TIME(512),  	// Time of the Bid Order in the Packet - P-Time or P-TimeSec (for v1)
	P_ORDERS_BID_SIZE(513),  	// Size of the Bid Order in the Packet - P-Int or P-Short (for v1)
	P_ORDERS_BID_PRICE(514), 	// Price of the Bid Order in the Packet - P-Picture
	P_ORDERS_BID_CODE(515), 	// Code of the Bid Order in the Packet - P-String or P-Picture (for v1)


	//params v1
	P_V1_ORDERS_BID_TIME(516), 	// Time of the Bid Order in the Packet - P-Time or P-TimeSec (for v1)
	/**
	 * The short-size variant for v1 bids is the separate code 532.
	 */
	P_V1_ORDERS_BID_SIZE(517), 	// Size of the Bid Order in the Packet - P-Int or P-Short (for v1)
	P_V1_ORDERS_BID_PRICE(518), // Price of the Bid Order in the Packet - P-Picture
	P_V1_ORDERS_BID_CODE(519), 	// Code of the Bid Order in the Packet - P-String or P-Picture (for v1)
	
	/**
	 * The v1 list commands (520 and 776) sit inside the bid and offer ranges, unlike the non-v1
	 * ones, which use the top of the range.
	 */
	P_V1_ORDERS_BID_LIST_COMMAND(520), //internal client-server API parameter 
	P_V1_NUM_BUY_ORDERS(521), 	// Number of buy orders in Level II depth in orders packet - P-Int (Level II data)
	/**
	 * Codes 522 to 527 and 778 to 783 are not used. The v1 bid and offer blocks keep the same
	 * layout, so 521 pairs with 777, 528 with 784, and so on up to 532 with 788.
	 */
	P_V1_BUY_ORDER_VOLUME(528), // Total volume of buy orders in Level II depth in orders packet - P-Volume (aggregated)
	P_V1_AVG_BUY_ORDER(529), 	// Average buy order size in Level II depth in orders packet - P-Int
	P_V1_ORDER_NUM_AT_BID(530), // Number of orders at best (Level II) bid - P-Int
	P_V1_ORDER_VOL_AT_BID(531), // Volume of orders at best (LevenII) bid - P-Int
	P_V1_ORDERS_BID_SHORT_SIZE(532), // Size of the Bid Order in the Packet - P-Int
	
	/**
	 * The list-command codes sit at the top of each 256-wide range: 511 ends the trades range, 767
	 * ends the bid range and 1023 ends the offer range. Keep them there so that the field codes
	 * below each one stay in their range.
	 */
	P_ORDERS_BID_LIST_COMMAND(767), //internal client-server API parameter 
	
	//End params v1
	
	P_ORDERS_OFFER_TIME(768),		// Time of the Offer Order in the Packet - P-Time
	P_ORDERS_OFFER_SIZE(769),		// Size of the Offer Order in the Packet - P-Int
	P_ORDERS_OFFER_PRICE(770),   	// Price of the Offer Order in the Packet - P-Picture
	P_ORDERS_OFFER_CODE(771), 		// Code of the Offer Order in the Packet - P-String

	//params v1
	P_V1_ORDERS_OFFER_TIME(772),	// Time of the Offer Order in the Packet - P-Time or P-TimeSec (for v1)
	/**
	 * The short-size variant for v1 offers is the separate code 788, which is 532 + 256.
	 */
	P_V1_ORDERS_OFFER_SIZE(773),	// Size of the Offer Order in the Packet - P-Int or P-Short (for v1)
	P_V1_ORDERS_OFFER_PRICE(774),   // Price of the Offer Order in the Packet - P-Picture
	P_V1_ORDERS_OFFER_CODE(775), 	// Code of the Offer Order in the Packet - P-String or P-Picture (for v1)
	
	P_V1_ORDERS_OFFER_LIST_COMMAND(776), //internal client-server API parameter 
	P_V1_NUM_SELL_ORDERS(777), 	// Number of sell orders in Level II depth in orders packet - P-Int (Level II data)
	P_V1_SELL_ORDER_VOLUME(784),// Total volume of orders in Level II depth in orders packets - P-Volume (aggregated)
	P_V1_AVG_SELL_ORDER(785), 	// Average sell order size in Level II depth in orders packet - P-Int
	P_V1_ORDER_NUM_AT_OFFER(786), // Number of orders at best (Level II) offer - P-Int
	P_V1_ORDER_VOL_AT_OFFER(787), // Volume of orders at best (LevenII) offer - P-Int
	P_V1_ORDERS_OFFER_SHORT_SIZE(788), // Size of the Offer Order in the Packet - P-Int
	
	//end params v1
	
	
	P_ORDERS_OFFER_LIST_COMMAND(1023), //internal client-server API parameter 

// Period Parameters (applying to all periods, if not mentioned several times in the descriptions)

	P_PERIOD_1_PERIOD(1024),  	// The period code - P-Int
	/**
	 * Each period field occupies its own block of 16 codes, and the period is added as an offset:
	 * 1 = +0, 5 = +1, 10 = +2, 15 = +3, 30 = +4, 60 = +5, D = +6, W = +7, M = +8, Q = +9, Y = +10.
	 * For example, P_PERIOD_D_CUR_CLOSE is 1216 + 6 = 1222. Offsets 11 to 15 in every block are
	 * unused, so a new period can be added without moving any existing code.
	 */
	P_PERIOD_5_PERIOD(1025),
	P_PERIOD_10_PERIOD(1026),
	P_PERIOD_15_PERIOD(1027),
	P_PERIOD_30_PERIOD(1028),
	P_PERIOD_60_PERIOD(1029),
	P_PERIOD_D_PERIOD(1030),
	P_PERIOD_W_PERIOD(1031),
	P_PERIOD_M_PERIOD(1032),
	P_PERIOD_Q_PERIOD(1033),
	P_PERIOD_Y_PERIOD(1034),

	/**
	 * Field blocks follow each other in steps of 16: bid open 1040, bid high 1056, bid low 1072,
	 * and so on up to unknown volume at 1280. Keep both the base and the period offset when adding
	 * a field, because value() is what identifies a parameter, not its position in the enum.
	 */
	P_PERIOD_1_BID_OPEN(1040), 		// Period bid open. P-Picture
	P_PERIOD_5_BID_OPEN(1041),
	P_PERIOD_10_BID_OPEN(1042),
	P_PERIOD_15_BID_OPEN(1043),
	P_PERIOD_30_BID_OPEN(1044),
	P_PERIOD_60_BID_OPEN(1045),
	P_PERIOD_D_BID_OPEN(1046),
	P_PERIOD_W_BID_OPEN(1047),
	P_PERIOD_M_BID_OPEN(1048),
	P_PERIOD_Q_BID_OPEN(1049),
	P_PERIOD_Y_BID_OPEN(1050),

	P_PERIOD_1_BID_HIGH(1056), 			// Period bid high. P-Picture
	P_PERIOD_5_BID_HIGH(1057),
	P_PERIOD_10_BID_HIGH(1058),
	P_PERIOD_15_BID_HIGH(1059),
	P_PERIOD_30_BID_HIGH(1060),
	P_PERIOD_60_BID_HIGH(1061),
	P_PERIOD_D_BID_HIGH(1062),
	P_PERIOD_W_BID_HIGH(1063),
	P_PERIOD_M_BID_HIGH(1064),
	P_PERIOD_Q_BID_HIGH(1065),
	P_PERIOD_Y_BID_HIGH(1066),

	P_PERIOD_1_BID_LOW(1072), 			// Period bid low. P-Picture
	P_PERIOD_5_BID_LOW(1073),
	P_PERIOD_10_BID_LOW(1074),
	P_PERIOD_15_BID_LOW(1075),
	P_PERIOD_30_BID_LOW(1076),
	P_PERIOD_60_BID_LOW(1077),
	P_PERIOD_D_BID_LOW(1078),
	P_PERIOD_W_BID_LOW(1079),
	P_PERIOD_M_BID_LOW(1080),
	P_PERIOD_Q_BID_LOW(1081),
	P_PERIOD_Y_BID_LOW(1082),

	P_PERIOD_1_BID_CLOSE(1088), 		// Period bid close. P-Picture
	P_PERIOD_5_BID_CLOSE(1089),
	P_PERIOD_10_BID_CLOSE(1090),
	P_PERIOD_15_BID_CLOSE(1091),
	P_PERIOD_30_BID_CLOSE(1092),
	P_PERIOD_60_BID_CLOSE(1093),
	P_PERIOD_D_BID_CLOSE(1094),
	P_PERIOD_W_BID_CLOSE(1095),
	P_PERIOD_M_BID_CLOSE(1096),
	P_PERIOD_Q_BID_CLOSE(1097),
	P_PERIOD_Y_BID_CLOSE(1098),

	P_PERIOD_1_OFFER_OPEN(1104), 		// Period offer open. P-Picture
	P_PERIOD_5_OFFER_OPEN(1105),
	P_PERIOD_10_OFFER_OPEN(1106),
	P_PERIOD_15_OFFER_OPEN(1107),
	P_PERIOD_30_OFFER_OPEN(1108),
	P_PERIOD_60_OFFER_OPEN(1109),
	P_PERIOD_D_OFFER_OPEN(1110),
	P_PERIOD_W_OFFER_OPEN(1111),
	P_PERIOD_M_OFFER_OPEN(1112),
	P_PERIOD_Q_OFFER_OPEN(1113),
	P_PERIOD_Y_OFFER_OPEN(1114),

	P_PERIOD_1_OFFER_HIGH(1120), 			// Period offer high. P-Picture
	P_PERIOD_5_OFFER_HIGH(1121),
	P_PERIOD_10_OFFER_HIGH(1122),
	P_PERIOD_15_OFFER_HIGH(1123),
	P_PERIOD_30_OFFER_HIGH(1124),
	P_PERIOD_60_OFFER_HIGH(1125),
	P_PERIOD_D_OFFER_HIGH(1126),
	P_PERIOD_W_OFFER_HIGH(1127),
	P_PERIOD_M_OFFER_HIGH(1128),
	P_PERIOD_Q_OFFER_HIGH(1129),
	P_PERIOD_Y_OFFER_HIGH(1130),

	P_PERIOD_1_OFFER_LOW(1136), 			// Period offer low. P-Picture
	P_PERIOD_5_OFFER_LOW(1137),
	P_PERIOD_10_OFFER_LOW(1138),
	P_PERIOD_15_OFFER_LOW(1139),
	P_PERIOD_30_OFFER_LOW(1140),
	P_PERIOD_60_OFFER_LOW(1141),
	P_PERIOD_D_OFFER_LOW(1142),
	P_PERIOD_W_OFFER_LOW(1143),
	P_PERIOD_M_OFFER_LOW(1144),
	P_PERIOD_Q_OFFER_LOW(1145),
	P_PERIOD_Y_OFFER_LOW(1146),

	P_PERIOD_1_OFFER_CLOSE(1152), 			// Period offer close. P-Picture
	P_PERIOD_5_OFFER_CLOSE(1153),
	P_PERIOD_10_OFFER_CLOSE(1154),
	P_PERIOD_15_OFFER_CLOSE(1155),
	P_PERIOD_30_OFFER_CLOSE(1156),
	P_PERIOD_60_OFFER_CLOSE(1157),
	P_PERIOD_D_OFFER_CLOSE(1158),
	P_PERIOD_W_OFFER_CLOSE(1159),
	P_PERIOD_M_OFFER_CLOSE(1160),
	P_PERIOD_Q_OFFER_CLOSE(1161),
	P_PERIOD_Y_OFFER_CLOSE(1162),

	P_PERIOD_1_CUR_OPEN(1168), 			// Period trade open. P-Picture
	P_PERIOD_5_CUR_OPEN(1169),
	P_PERIOD_10_CUR_OPEN(1170),
	P_PERIOD_15_CUR_OPEN(1171),
	P_PERIOD_30_CUR_OPEN(1172),
	P_PERIOD_60_CUR_OPEN(1173),
	P_PERIOD_D_CUR_OPEN(1174),
	P_PERIOD_W_CUR_OPEN(1175),
	P_PERIOD_M_CUR_OPEN(1176),
	P_PERIOD_Q_CUR_OPEN(1177),
	P_PERIOD_Y_CUR_OPEN(1178),

	P_PERIOD_1_CUR_HIGH(1184), 			// Period trade high. P-Picture
	P_PERIOD_5_CUR_HIGH(1185),
	P_PERIOD_10_CUR_HIGH(1186),
	P_PERIOD_15_CUR_HIGH(1187),
	P_PERIOD_30_CUR_HIGH(1188),
	P_PERIOD_60_CUR_HIGH(1189),
	P_PERIOD_D_CUR_HIGH(1190),
	P_PERIOD_W_CUR_HIGH(1191),
	P_PERIOD_M_CUR_HIGH(1192),
	P_PERIOD_Q_CUR_HIGH(1193),
	P_PERIOD_Y_CUR_HIGH(1194),

	P_PERIOD_1_CUR_LOW(1200), 			// Period trade low. P-Picture
	P_PERIOD_5_CUR_LOW(1201),
	P_PERIOD_10_CUR_LOW(1202),
	P_PERIOD_15_CUR_LOW(1203),
	P_PERIOD_30_CUR_LOW(1204),
	P_PERIOD_60_CUR_LOW(1205),
	P_PERIOD_D_CUR_LOW(1206),
	P_PERIOD_W_CUR_LOW(1207),
	P_PERIOD_M_CUR_LOW(1208),
	P_PERIOD_Q_CUR_LOW(1209),
	P_PERIOD_Y_CUR_LOW(1210),

	P_PERIOD_1_CUR_CLOSE(1216), 			// Period trade close. P-Picture
	P_PERIOD_5_CUR_CLOSE(1217),
	P_PERIOD_10_CUR_CLOSE(1218),
	P_PERIOD_15_CUR_CLOSE(1219),
	P_PERIOD_30_CUR_CLOSE(1220),
	P_PERIOD_60_CUR_CLOSE(1221),
	P_PERIOD_D_CUR_CLOSE(1222),
	P_PERIOD_W_CUR_CLOSE(1223),
	P_PERIOD_M_CUR_CLOSE(1224),
	P_PERIOD_Q_CUR_CLOSE(1225),
	P_PERIOD_Y_CUR_CLOSE(1226),

	P_PERIOD_1_TOTAL_VOLUME(1232), 			// Period total volume. P-Int
	P_PERIOD_5_TOTAL_VOLUME(1233),
	P_PERIOD_10_TOTAL_VOLUME(1234),
	P_PERIOD_15_TOTAL_VOLUME(1235),
	P_PERIOD_30_TOTAL_VOLUME(1236),
	P_PERIOD_60_TOTAL_VOLUME(1237),
	P_PERIOD_D_TOTAL_VOLUME(1238),
	P_PERIOD_W_TOTAL_VOLUME(1239),
	P_PERIOD_M_TOTAL_VOLUME(1240),
	P_PERIOD_Q_TOTAL_VOLUME(1241),
	P_PERIOD_Y_TOTAL_VOLUME(1242),

	P_PERIOD_1_BUY_VOLUME(1248), 			// Period buy volume. P-Int
	P_PERIOD_5_BUY_VOLUME(1249),
	P_PERIOD_10_BUY_VOLUME(1250),
	P_PERIOD_15_BUY_VOLUME(1251),
	P_PERIOD_30_BUY_VOLUME(1252),
	P_PERIOD_60_BUY_VOLUME(1253),
	P_PERIOD_D_BUY_VOLUME(1254),
	P_PERIOD_W_BUY_VOLUME(1255),
	P_PERIOD_M_BUY_VOLUME(1256),
	P_PERIOD_Q_BUY_VOLUME(1257),
	P_PERIOD_Y_BUY_VOLUME(1258),

	P_PERIOD_1_SELL_VOLUME(1264), 			// Period sell volume. P-Int
	P_PERIOD_5_SELL_VOLUME(1265),
	P_PERIOD_10_SELL_VOLUME(1266),
	P_PERIOD_15_SELL_VOLUME(1267),
	P_PERIOD_30_SELL_VOLUME(1268),
	P_PERIOD_60_SELL_VOLUME(1269),
	P_PERIOD_D_SELL_VOLUME(1270),
	P_PERIOD_W_SELL_VOLUME(1271),
	P_PERIOD_M_SELL_VOLUME(1272),
	P_PERIOD_Q_SELL_VOLUME(1273),
	P_PERIOD_Y_SELL_VOLUME(1274),

	P_PERIOD_1_UNKNOWN_VOLUME(1280), 			// Period unknown volume. P-Int
	P_PERIOD_5_UNKNOWN_VOLUME(1281),
	P_PERIOD_10_UNKNOWN_VOLUME(1282),
	P_PERIOD_15_UNKNOWN_VOLUME(1283),
	P_PERIOD_30_UNKNOWN_VOLUME(1284),
	P_PERIOD_60_UNKNOWN_VOLUME(1285),
	P_PERIOD_D_UNKNOWN_VOLUME(1286),
	P_PERIOD_W_UNKNOWN_VOLUME(1287),
	P_PERIOD_M_UNKNOWN_VOLUME(1288),
	P_PERIOD_Q_UNKNOWN_VOLUME(1289),
	P_PERIOD_Y_UNKNOWN_VOLUME(1290),
	
	// V1 parameters 
	P_V1_NAME(1536), 			// Normal-V1-Link-param
	/**
	 * These two v1 name variants take 1536 and 1537, well above the period ranges, which end at
	 * 1290.
	 */
	P_V1_NAME_BOLD_NO_LINK(1537), 			// Bold-v1-nolink-param

	//Marker Parameters
	//Regularly Updated Parameters
	P_FLOW_I_P1_BID(1552), 	//% of bid (buy) Institutional Orders (1 minute)  %
	/**
	 * FLOW codes pair BID and OFFER on consecutive values, ordered by window 1, 5, 10, 15, 30, 60.
	 * Each source group (I, D, PU, PD, SU, SD) takes twelve codes, except where the break at
	 * P_FLOW_PD_P60_OFFER occurs.
	 */
	P_FLOW_I_P1_OFFER(1553), 	//% of offer (sell) Institutional Orders (1 minute)  %
	P_FLOW_I_P5_BID(1554), 	//% of bid (buy) Institutional Orders (5 minutes)  %
	P_FLOW_I_P5_OFFER(1555), 	//% of offer (sell) Institutional Orders (5 minutes)  %
	P_FLOW_I_P10_BID(1556), 	//% of bid (buy) Institutional Orders (10 minutes)  %
	P_FLOW_I_P10_OFFER(1557), 	//% of offer (sell) Institutional Orders (10 minutes)  %
	P_FLOW_I_P15_BID(1558), 	//% of bid (buy) Institutional Orders (15 minutes)  %
	P_FLOW_I_P15_OFFER(1559), 	//% of offer (sell) Institutional Orders (15 minutes)  %
	P_FLOW_I_P30_BID(1560), 	//% of bid (buy) Institutional Orders (30 minutes)  %
	P_FLOW_I_P30_OFFER(1561), 	//% of offer (sell) Institutional Orders (30 minutes)  %
	P_FLOW_I_P60_BID(1562), 	//% of bid (buy) Institutional Orders (1 hour)  %
	P_FLOW_I_P60_OFFER(1563), 	//% of offer (sell) Institutional Orders (1 hour)  %
	P_FLOW_D_P1_BID(1564), 	//% of bid (buy) Dealer Orders (1 minute)  %
	P_FLOW_D_P1_OFFER(1565), 	//% of offer (sell) Dealer Orders (1 minute)  %
	P_FLOW_D_P5_BID(1566), 	//% of bid (buy) Dealer Orders (5 minutes)  %
	P_FLOW_D_P5_OFFER(1567), 	//% of offer (sell) Dealer Orders (5 minutes)  %
	P_FLOW_D_P10_BID(1568), 	//% of bid (buy) Dealer Orders (10 minutes)  %
	P_FLOW_D_P10_OFFER(1569), 	//% of offer (sell) Dealer Orders (10 minutes)  %
	P_FLOW_D_P15_BID(1570), 	//% of bid (buy) Dealer Orders (15 minutes)  %
	P_FLOW_D_P15_OFFER(1571), 	//% of offer (sell) Dealer Orders (15 minutes)  %
	P_FLOW_D_P30_BID(1572), 	//% of bid (buy) Dealer Orders (30 minutes)  %
	P_FLOW_D_P30_OFFER(1573), 	//% of offer (sell) Dealer Orders (30 minutes)  %
	P_FLOW_D_P60_BID(1574), 	//% of bid (buy) Dealer Orders (1 hour)  %
	P_FLOW_D_P60_OFFER(1575), 	//% of offer (sell) Dealer Orders (1 hour)  %
	P_FLOW_PU_P1_BID(1576), 	//% of bid (buy) Public Orders (1 minute)  %
	P_FLOW_PU_P1_OFFER(1577), 	//% of offer (sell) Public Orders (1 minute)  %
	P_FLOW_PU_P5_BID(1578), 	//% of bid (buy) Public Orders (5 minutes)  %
	P_FLOW_PU_P5_OFFER(1579), 	//% of offer (sell) Public Orders (5 minutes)  %
	P_FLOW_PU_P10_BID(1580), 	//% of bid (buy) Public Orders (10 minutes)  %
	P_FLOW_PU_P10_OFFER(1581), 	//% of offer (sell) Public Orders (10 minutes)  %
	P_FLOW_PU_P15_BID(1582), 	//% of bid (buy) Public Orders (15 minutes)  %
	P_FLOW_PU_P15_OFFER(1583), 	//% of offer (sell) Public Orders (15 minutes)  %
	P_FLOW_PU_P30_BID(1584), 	//% of bid (buy) Public Orders (30 minutes)  %
	P_FLOW_PU_P30_OFFER(1585), 	//% of offer (sell) Public Orders (30 minutes)  %
	P_FLOW_PU_P60_BID(1586), 	//% of bid (buy) Public Orders (1 hour)  %
	P_FLOW_PU_P60_OFFER(1587), 	//% of offer (sell) Public Orders (1 hour)  %
	P_FLOW_PD_P1_BID(1588), 	//% of bid (buy) Program Dealer Driven Orders (1 minute)  %
	P_FLOW_PD_P1_OFFER(1589), 	//% of offer (sell) Program Dealer Driven Orders (1 minute)  %
	P_FLOW_PD_P5_BID(1590), 	//% of bid (buy) Program Dealer Driven Orders (5 minutes)  %
	P_FLOW_PD_P5_OFFER(1591), 	//% of offer (sell) Program Dealer Driven Orders (5 minutes)  %
	P_FLOW_PD_P10_BID(1592), 	//% of bid (buy) Program Dealer Driven Orders (10 minutes)  %
	P_FLOW_PD_P10_OFFER(1593), 	//% of offer (sell) Program Dealer Driven Orders (10 minutes)  %
	P_FLOW_PD_P15_BID(1594), 	//% of bid (buy) Program Dealer Driven Orders (15 minutes)  %
	P_FLOW_PD_P15_OFFER(1595), 	//% of offer (sell) Program Dealer Driven Orders (15 minutes)  %
	P_FLOW_PD_P30_BID(1596), 	//% of bid (buy) Program Dealer Driven Orders (30 minutes)  %
	P_FLOW_PD_P30_OFFER(1597), 	//% of offer (sell) Program Dealer Driven Orders (30 minutes)  %
	P_FLOW_PD_P60_BID(1598), 	//% of bid (buy) Program Dealer Driven Orders (1 hour)  %
	/**
	 * The codes in this group are not contiguous. This constant jumps from 1598 to 1648, and the
	 * rest of the group continues from there. Look up each FLOW code by its constant instead of
	 * computing it from the first FLOW code plus an offset.
	 */
	P_FLOW_PD_P60_OFFER(1648), 	//% of offer (sell) Program Dealer Driven Orders (1 hour)  %
	P_FLOW_SU_P1_BID(1649), 	//% of bid (buy) Small Orders (less than LS5) Driven Orders (1 minute)  %
	P_FLOW_SU_P1_OFFER(1650), 	//% of offer (sell) Small Orders (less than LS5) Driven Orders (1 minute)  %
	P_FLOW_SU_P5_BID(1651), 	//% of bid (buy) Small Orders (less than LS5) Driven Orders (5 minutes)  %
	P_FLOW_SU_P5_OFFER(1652), 	//% of offer (sell) Small Orders (less than LS5) Driven Orders (5 minutes)  %
	P_FLOW_SU_P10_BID(1653), 	//% of bid (buy) Small Orders (less than LS5) Driven Orders (10 minutes)  %
	P_FLOW_SU_P10_OFFER(1654), 	//% of offer (sell) Small Orders (less than LS5) Driven Orders (10 minutes)  %
	P_FLOW_SU_P15_BID(1655), 	//% of bid (buy) Small Orders (less than LS5) Driven Orders (15 minutes)  %
	P_FLOW_SU_P15_OFFER(1656), 	//% of offer (sell) Small Orders (less than LS5) Driven Orders (15 minutes)  %
	P_FLOW_SU_P30_BID(1657), 	//% of bid (buy) Small Orders (less than LS5) Driven Orders (30 minutes)  %
	P_FLOW_SU_P30_OFFER(1658), 	//% of offer (sell) Small Orders (less than LS5) Driven Orders (30 minutes)  %
	P_FLOW_SU_P60_BID(1659), 	//% of bid (buy) Small Orders (less than LS5) Driven Orders (1 hour)  %
	P_FLOW_SU_P60_OFFER(1660), 	//% of offer (sell) Small Orders (less than LS5) Driven Orders (1 hour)  %
	P_FLOW_SD_P1_BID(1661), 	//% of bid (buy) Small Orders (LS5 and Higher) Driven Orders (1 minute)  %
	P_FLOW_SD_P1_OFFER(1662), 	//% of offer (sell) Small Orders (LS5 and Higher) Driven Orders (1 minute)  %
	P_FLOW_SD_P5_BID(1663), 	//% of bid (buy) Small Orders (LS5 and Higher) Driven Orders (5 minutes)  %
	P_FLOW_SD_P5_OFFER(1664), 	//% of offer (sell) Small Orders (LS5 and Higher) Driven Orders (5 minutes)  %
	P_FLOW_SD_P10_BID(1665), 	//% of bid (buy) Small Orders (LS5 and Higher) Driven Orders (10 minutes)  %
	P_FLOW_SD_P10_OFFER(1666), 	//% of offer (sell) Small Orders (LS5 and Higher) Driven Orders (10 minutes)  %
	P_FLOW_SD_P15_BID(1667), 	//% of bid (buy) Small Orders (LS5 and Higher) Driven Orders (15 minutes)  %
	P_FLOW_SD_P15_OFFER(1668), 	//% of offer (sell) Small Orders (LS5 and Higher) Driven Orders (15 minutes)  %
	P_FLOW_SD_P30_BID(1669), 	//% of bid (buy) Small Orders (LS5 and Higher) Driven Orders (30 minutes)  %
	P_FLOW_SD_P30_OFFER(1670), 	//% of offer (sell) Small Orders (LS5 and Higher) Driven Orders (30 minutes)  %
	P_FLOW_SD_P60_BID(1671), 	//% of bid (buy) Small Orders (LS5 and Higher) Driven Orders (1 hour)  %
	P_FLOW_SD_P60_OFFER(1672); 	//% of offer (sell) Small Orders (LS5 and Higher) Driven Orders (1 hour)  %
	
	/**
	 * This is the numeric code for the parameter. It is fixed per constant and independent of
	 * ordinal(), so reordering or inserting constants changes ordinal() but not value(). Persist
	 * or transmit value(), never ordinal().
	 */
	private final int value;

	/**
	 * The constructor stores the given code unchanged. Nothing checks the codes for uniqueness, so
	 * any duplicate would go unnoticed here.
	 */
	FeedRequestParameter(final int newValue) {
		value = newValue;
	}

	/**
	 * Returns the parameter's numeric code as given in its constant. The codes are unique across
	 * the enum, but they have gaps and are not in a single contiguous run.
	 */
	public int value() {
		return value;
	}


}
