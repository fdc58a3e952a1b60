/*
 * Holds named int constants, grouped into nested holder classes by kind, that other code passes
 * around as resource identifiers, plus int arrays and small index constants for picking entries
 * out of those arrays. Nothing here runs logic or holds changing state. Every scalar is a literal
 * compile-time constant, so javac copies its value into each class that reads it, and a changed
 * value reaches callers only after they are recompiled. Scalar values of different holder classes
 * never coincide. The Styleables arrays repeat many numbers that are also declared in Layouts,
 * which ties those two groups together.
 */
package app.resource;

/**
 * Resource identifiers and styleable attribute indices.
 */
public final class AppResources {
	/**
	 * Private and empty, so no code outside AppResources can create an instance; every member is
	 * static and is read as AppResources.Holder.name.
	 */
	private AppResources(){}
	/**
	 * 278 constants whose values rise strictly from 2130968577 to 2130969607 in declaration order,
	 * with gaps, so neither a field's position nor arithmetic on another value gives its number.
	 * Many of these numbers reappear as entries of the Styleables arrays. For example, layout_a's
	 * 2130968577 is entry 2 of styleable_f1. A value changed here must also be changed in every
	 * array that repeats it, or the two drift apart.
	 */
	public static final class Layouts{
		/**
		 * Each nested holder has a private constructor like this one, so none of them can be
		 * created outside AppResources; only their static fields are read.
		 */
		private Layouts(){}
		/**
		 * Each value is a literal, so each constant can serve as a switch case label. Because the
		 * values here strictly rise, no two repeat, and labels built from this holder never clash.
		 */
		public static final int layout_a = 2130968577;
		public static final int layout_b = 2130968578;
		public static final int layout_c = 2130968579;
		public static final int layout_d = 2130968580;
		public static final int layout_e = 2130968581;
		public static final int layout_f = 2130968582;
		public static final int layout_g = 2130968583;
		public static final int layout_h = 2130968584;
		public static final int layout_i = 2130968585;
		public static final int layout_j = 2130968586;
		public static final int layout_k = 2130968587;
		public static final int layout_l = 2130968588;
		public static final int layout_m = 2130968589;
		public static final int layout_n = 2130968590;
		public static final int layout_o = 2130968591;
		public static final int layout_p = 2130968592;
		public static final int layout_q = 2130968593;
		public static final int layout_r = 2130968594;
		public static final int layout_s = 2130968595;
		public static final int layout_t = 2130968596;
		public static final int layout_u = 2130968597;
		public static final int layout_v = 2130968598;
		public static final int layout_w = 2130968599;
		public static final int layout_x = 2130968600;
		public static final int layout_y = 2130968601;
		public static final int layout_z = 2130968602;
		public static final int layout_A = 2130968603;
		public static final int layout_B = 2130968604;
		public static final int layout_C = 2130968605;
		public static final int layout_D = 2130968606;
		public static final int layout_E = 2130968607;
		public static final int layout_F = 2130968608;
		/**
		 * First gap in the run: layout_F is 2130968608 and this is 2130968610, so no Layouts
		 * constant holds 2130968609. Code must not find a neighbour by adding 1 to a value.
		 */
		public static final int layout_G = 2130968610;
		public static final int layout_H = 2130968612;
		public static final int layout_I = 2130968614;
		public static final int layout_J = 2130968615;
		public static final int layout_K = 2130968616;
		public static final int layout_L = 2130968617;
		public static final int layout_M = 2130968618;
		public static final int layout_N = 2130968619;
		public static final int layout_O = 2130968620;
		/**
		 * Jump of ten: layout_O ends at 2130968620 and this resumes at 2130968630, leaving
		 * 2130968621 to 2130968629 without a name here.
		 */
		public static final int layout_P = 2130968630;
		public static final int layout_Q = 2130968631;
		public static final int layout_R = 2130968633;
		public static final int layout_S = 2130968634;
		public static final int layout_T = 2130968635;
		public static final int layout_U = 2130968636;
		public static final int layout_V = 2130968637;
		public static final int layout_W = 2130968638;
		public static final int layout_X = 2130968640;
		/**
		 * layout_X's 2130968640 and this 2130968647 are entries 0 and 1 of both styleable_a and
		 * styleable_J, so these two constants are bound to two arrays at once.
		 */
		public static final int layout_Y = 2130968647;
		public static final int layout_Z = 2130968648;
		public static final int layout_a0 = 2130968649;
		public static final int layout_b0 = 2130968650;
		public static final int layout_c0 = 2130968654;
		public static final int layout_d0 = 2130968670;
		public static final int layout_e0 = 2130968687;
		public static final int layout_f0 = 2130968688;
		public static final int layout_g0 = 2130968689;
		public static final int layout_h0 = 2130968690;
		public static final int layout_i0 = 2130968691;
		public static final int layout_j0 = 2130968692;
		public static final int layout_k0 = 2130968693;
		public static final int layout_l0 = 2130968694;
		public static final int layout_m0 = 2130968695;
		public static final int layout_n0 = 2130968697;
		public static final int layout_o0 = 2130968698;
		public static final int layout_p0 = 2130968699;
		public static final int layout_q0 = 2130968700;
		/**
		 * 2130968716 is one of the Layouts values carried in styleable_f1; entries there keep the
		 * same rising order as the fields here.
		 */
		public static final int layout_r0 = 2130968716;
		public static final int layout_s0 = 2130968725;
		public static final int layout_t0 = 2130968756;
		public static final int layout_u0 = 2130968763;
		public static final int layout_v0 = 2130968764;
		public static final int layout_w0 = 2130968765;
		public static final int layout_x0 = 2130968770;
		public static final int layout_y0 = 2130968771;
		public static final int layout_z0 = 2130968772;
		public static final int layout_A0 = 2130968773;
		public static final int layout_B0 = 2130968774;
		public static final int layout_C0 = 2130968775;
		public static final int layout_D0 = 2130968776;
		public static final int layout_E0 = 2130968777;
		public static final int layout_F0 = 2130968784;
		public static final int layout_G0 = 2130968785;
		public static final int layout_H0 = 2130968792;
		public static final int layout_I0 = 2130968807;
		public static final int layout_J0 = 2130968814;
		public static final int layout_K0 = 2130968815;
		public static final int layout_L0 = 2130968816;
		public static final int layout_M0 = 2130968817;
		public static final int layout_N0 = 2130968818;
		public static final int layout_O0 = 2130968819;
		public static final int layout_P0 = 2130968820;
		public static final int layout_Q0 = 2130968830;
		public static final int layout_R0 = 2130968858;
		public static final int layout_S0 = 2130968869;
		public static final int layout_T0 = 2130968875;
		public static final int layout_U0 = 2130968876;
		public static final int layout_V0 = 2130968877;
		public static final int layout_W0 = 2130968879;
		public static final int layout_X0 = 2130968880;
		public static final int layout_Y0 = 2130968881;
		public static final int layout_Z0 = 2130968882;
		public static final int layout_a1 = 2130968883;
		public static final int layout_b1 = 2130968888;
		public static final int layout_c1 = 2130968889;
		public static final int layout_d1 = 2130968890;
		public static final int layout_e1 = 2130968891;
		public static final int layout_f1 = 2130968892;
		public static final int layout_g1 = 2130968893;
		public static final int layout_h1 = 2130968894;
		public static final int layout_i1 = 2130968895;
		public static final int layout_j1 = 2130968896;
		public static final int layout_k1 = 2130968897;
		public static final int layout_l1 = 2130968899;
		public static final int layout_m1 = 2130968900;
		public static final int layout_n1 = 2130968903;
		public static final int layout_o1 = 2130968904;
		public static final int layout_p1 = 2130968905;
		public static final int layout_q1 = 2130968906;
		public static final int layout_r1 = 2130968931;
		public static final int layout_s1 = 2130968962;
		public static final int layout_t1 = 2130968983;
		public static final int layout_u1 = 2130968984;
		public static final int layout_v1 = 2130968985;
		public static final int layout_w1 = 2130968986;
		public static final int layout_x1 = 2130968988;
		public static final int layout_y1 = 2130968989;
		public static final int layout_z1 = 2130968990;
		public static final int layout_A1 = 2130968991;
		public static final int layout_B1 = 2130968993;
		public static final int layout_C1 = 2130968994;
		public static final int layout_D1 = 2130968995;
		public static final int layout_E1 = 2130969005;
		public static final int layout_F1 = 2130969008;
		public static final int layout_G1 = 2130969015;
		public static final int layout_H1 = 2130969022;
		public static final int layout_I1 = 2130969028;
		public static final int layout_J1 = 2130969029;
		public static final int layout_K1 = 2130969032;
		public static final int layout_L1 = 2130969038;
		public static final int layout_M1 = 2130969039;
		public static final int layout_N1 = 2130969040;
		public static final int layout_O1 = 2130969043;
		public static final int layout_P1 = 2130969045;
		public static final int layout_Q1 = 2130969051;
		public static final int layout_R1 = 2130969053;
		public static final int layout_S1 = 2130969063;
		public static final int layout_T1 = 2130969086;
		public static final int layout_U1 = 2130969088;
		/**
		 * Jump of 68 above layout_U1's 2130969088; this value is an entry of styleable_J0.
		 */
		public static final int layout_V1 = 2130969156;
		public static final int layout_W1 = 2130969161;
		public static final int layout_X1 = 2130969162;
		public static final int layout_Y1 = 2130969163;
		public static final int layout_Z1 = 2130969164;
		public static final int layout_a2 = 2130969165;
		public static final int layout_b2 = 2130969166;
		public static final int layout_c2 = 2130969167;
		public static final int layout_d2 = 2130969168;
		public static final int layout_e2 = 2130969169;
		public static final int layout_f2 = 2130969170;
		public static final int layout_g2 = 2130969171;
		public static final int layout_h2 = 2130969172;
		public static final int layout_i2 = 2130969173;
		public static final int layout_j2 = 2130969174;
		public static final int layout_k2 = 2130969175;
		public static final int layout_l2 = 2130969176;
		public static final int layout_m2 = 2130969177;
		public static final int layout_n2 = 2130969212;
		public static final int layout_o2 = 2130969219;
		public static final int layout_p2 = 2130969220;
		public static final int layout_q2 = 2130969255;
		public static final int layout_r2 = 2130969257;
		public static final int layout_s2 = 2130969258;
		public static final int layout_t2 = 2130969260;
		public static final int layout_u2 = 2130969268;
		public static final int layout_v2 = 2130969275;
		public static final int layout_w2 = 2130969279;
		public static final int layout_x2 = 2130969281;
		public static final int layout_y2 = 2130969286;
		public static final int layout_z2 = 2130969288;
		public static final int layout_A2 = 2130969291;
		public static final int layout_B2 = 2130969292;
		public static final int layout_C2 = 2130969293;
		public static final int layout_D2 = 2130969318;
		/**
		 * 2130969319 is an entry of three arrays, styleable_a, styleable_k7 and styleable_p6, each
		 * at a different position. Renumbering it means editing all three.
		 */
		public static final int layout_E2 = 2130969319;
		public static final int layout_F2 = 2130969320;
		public static final int layout_G2 = 2130969324;
		public static final int layout_H2 = 2130969327;
		public static final int layout_I2 = 2130969328;
		public static final int layout_J2 = 2130969329;
		public static final int layout_K2 = 2130969330;
		public static final int layout_L2 = 2130969332;
		public static final int layout_M2 = 2130969335;
		public static final int layout_N2 = 2130969336;
		public static final int layout_O2 = 2130969337;
		public static final int layout_P2 = 2130969356;
		public static final int layout_Q2 = 2130969357;
		public static final int layout_R2 = 2130969358;
		public static final int layout_S2 = 2130969361;
		public static final int layout_T2 = 2130969362;
		public static final int layout_U2 = 2130969363;
		public static final int layout_V2 = 2130969375;
		public static final int layout_W2 = 2130969377;
		public static final int layout_X2 = 2130969380;
		public static final int layout_Y2 = 2130969381;
		public static final int layout_Z2 = 2130969383;
		public static final int layout_a3 = 2130969393;
		public static final int layout_b3 = 2130969394;
		public static final int layout_c3 = 2130969395;
		public static final int layout_d3 = 2130969400;
		public static final int layout_e3 = 2130969401;
		public static final int layout_f3 = 2130969410;
		public static final int layout_g3 = 2130969421;
		public static final int layout_h3 = 2130969422;
		public static final int layout_i3 = 2130969423;
		public static final int layout_j3 = 2130969425;
		public static final int layout_k3 = 2130969426;
		public static final int layout_l3 = 2130969427;
		public static final int layout_m3 = 2130969431;
		public static final int layout_n3 = 2130969434;
		public static final int layout_o3 = 2130969435;
		public static final int layout_p3 = 2130969437;
		public static final int layout_q3 = 2130969438;
		/**
		 * 2130969474 sits in both styleable_J0 and styleable_T6. So do layout_u1's 2130968984,
		 * layout_C1's 2130968994 and layout_C3's 2130969503, which form the last four entries of
		 * each of those arrays.
		 */
		public static final int layout_r3 = 2130969474;
		public static final int layout_s3 = 2130969485;
		public static final int layout_t3 = 2130969487;
		public static final int layout_u3 = 2130969488;
		public static final int layout_v3 = 2130969489;
		public static final int layout_w3 = 2130969491;
		public static final int layout_x3 = 2130969492;
		public static final int layout_y3 = 2130969493;
		public static final int layout_z3 = 2130969494;
		public static final int layout_A3 = 2130969498;
		public static final int layout_B3 = 2130969499;
		public static final int layout_C3 = 2130969503;
		public static final int layout_D3 = 2130969510;
		public static final int layout_E3 = 2130969512;
		public static final int layout_F3 = 2130969519;
		public static final int layout_G3 = 2130969520;
		public static final int layout_H3 = 2130969521;
		public static final int layout_I3 = 2130969525;
		public static final int layout_J3 = 2130969526;
		public static final int layout_K3 = 2130969527;
		public static final int layout_L3 = 2130969529;
		public static final int layout_M3 = 2130969530;
		public static final int layout_N3 = 2130969531;
		public static final int layout_O3 = 2130969535;
		public static final int layout_P3 = 2130969536;
		public static final int layout_Q3 = 2130969537;
		public static final int layout_R3 = 2130969538;
		public static final int layout_S3 = 2130969539;
		public static final int layout_T3 = 2130969540;
		public static final int layout_U3 = 2130969542;
		public static final int layout_V3 = 2130969543;
		public static final int layout_W3 = 2130969544;
		public static final int layout_X3 = 2130969546;
		public static final int layout_Y3 = 2130969547;
		public static final int layout_Z3 = 2130969548;
		public static final int layout_a4 = 2130969549;
		public static final int layout_b4 = 2130969551;
		public static final int layout_c4 = 2130969556;
		public static final int layout_d4 = 2130969563;
		public static final int layout_e4 = 2130969564;
		public static final int layout_f4 = 2130969573;
		public static final int layout_g4 = 2130969583;
		public static final int layout_h4 = 2130969585;
		public static final int layout_i4 = 2130969598;
		public static final int layout_j4 = 2130969599;
		public static final int layout_k4 = 2130969600;
		public static final int layout_l4 = 2130969601;
		public static final int layout_m4 = 2130969602;
		public static final int layout_n4 = 2130969603;
		public static final int layout_o4 = 2130969604;
		public static final int layout_p4 = 2130969605;
		public static final int layout_q4 = 2130969606;
		/**
		 * Largest value in Layouts. It is also the last entry of styleable_f1, reached there by
		 * index 124, the value of styleable_A3.
		 */
		public static final int layout_r4 = 2130969607;
	}
	/**
	 * 108 constants rising from 2131230727 to 2131232094 in declaration order. They fall into five
	 * runs of consecutive values separated by four jumps, so a value cannot be turned into a
	 * position by subtracting drawable_a.
	 */
	public static final class Drawables{
		private Drawables(){}
		/**
		 * Start of the first run, which goes without a gap through drawable_H0 at 2131230812.
		 * Within that run only, drawable_a + k matches the k-th field; for example, drawable_k is
		 * 2131230727 + 10.
		 */
		public static final int drawable_a = 2131230727;
		public static final int drawable_b = 2131230728;
		public static final int drawable_c = 2131230729;
		public static final int drawable_d = 2131230730;
		public static final int drawable_e = 2131230731;
		public static final int drawable_f = 2131230732;
		public static final int drawable_g = 2131230733;
		public static final int drawable_h = 2131230734;
		public static final int drawable_i = 2131230735;
		public static final int drawable_j = 2131230736;
		public static final int drawable_k = 2131230737;
		public static final int drawable_l = 2131230738;
		public static final int drawable_m = 2131230739;
		public static final int drawable_n = 2131230740;
		public static final int drawable_o = 2131230741;
		public static final int drawable_p = 2131230742;
		public static final int drawable_q = 2131230743;
		public static final int drawable_r = 2131230744;
		public static final int drawable_s = 2131230745;
		public static final int drawable_t = 2131230746;
		public static final int drawable_u = 2131230747;
		public static final int drawable_v = 2131230748;
		public static final int drawable_w = 2131230749;
		public static final int drawable_x = 2131230750;
		public static final int drawable_y = 2131230751;
		public static final int drawable_z = 2131230752;
		public static final int drawable_A = 2131230753;
		public static final int drawable_B = 2131230754;
		public static final int drawable_C = 2131230755;
		public static final int drawable_D = 2131230756;
		public static final int drawable_E = 2131230757;
		public static final int drawable_F = 2131230758;
		public static final int drawable_G = 2131230759;
		public static final int drawable_H = 2131230760;
		public static final int drawable_I = 2131230761;
		public static final int drawable_J = 2131230762;
		public static final int drawable_K = 2131230763;
		public static final int drawable_L = 2131230764;
		public static final int drawable_M = 2131230765;
		public static final int drawable_N = 2131230766;
		public static final int drawable_O = 2131230767;
		public static final int drawable_P = 2131230768;
		public static final int drawable_Q = 2131230769;
		public static final int drawable_R = 2131230770;
		public static final int drawable_S = 2131230771;
		public static final int drawable_T = 2131230772;
		public static final int drawable_U = 2131230773;
		public static final int drawable_V = 2131230774;
		public static final int drawable_W = 2131230775;
		public static final int drawable_X = 2131230776;
		public static final int drawable_Y = 2131230777;
		public static final int drawable_Z = 2131230778;
		public static final int drawable_a0 = 2131230779;
		public static final int drawable_b0 = 2131230780;
		public static final int drawable_c0 = 2131230781;
		public static final int drawable_d0 = 2131230782;
		public static final int drawable_e0 = 2131230783;
		public static final int drawable_f0 = 2131230784;
		public static final int drawable_g0 = 2131230785;
		public static final int drawable_h0 = 2131230786;
		public static final int drawable_i0 = 2131230787;
		public static final int drawable_j0 = 2131230788;
		public static final int drawable_k0 = 2131230789;
		public static final int drawable_l0 = 2131230790;
		public static final int drawable_m0 = 2131230791;
		public static final int drawable_n0 = 2131230792;
		public static final int drawable_o0 = 2131230793;
		public static final int drawable_p0 = 2131230794;
		public static final int drawable_q0 = 2131230795;
		public static final int drawable_r0 = 2131230796;
		public static final int drawable_s0 = 2131230797;
		public static final int drawable_t0 = 2131230798;
		public static final int drawable_u0 = 2131230799;
		public static final int drawable_v0 = 2131230800;
		public static final int drawable_w0 = 2131230801;
		public static final int drawable_x0 = 2131230802;
		public static final int drawable_y0 = 2131230803;
		public static final int drawable_z0 = 2131230804;
		public static final int drawable_A0 = 2131230805;
		public static final int drawable_B0 = 2131230806;
		public static final int drawable_C0 = 2131230807;
		public static final int drawable_D0 = 2131230808;
		public static final int drawable_E0 = 2131230809;
		public static final int drawable_F0 = 2131230810;
		public static final int drawable_G0 = 2131230811;
		public static final int drawable_H0 = 2131230812;
		/**
		 * Second run starts here. 2131230813 to 2131230889 belong to no drawable_ constant, so the
		 * offset rule of the first run stops holding.
		 */
		public static final int drawable_I0 = 2131230890;
		public static final int drawable_J0 = 2131230891;
		public static final int drawable_K0 = 2131230892;
		public static final int drawable_L0 = 2131230893;
		public static final int drawable_M0 = 2131230894;
		public static final int drawable_N0 = 2131230895;
		public static final int drawable_O0 = 2131230896;
		public static final int drawable_P0 = 2131230897;
		/**
		 * Third run starts here, 924 above drawable_P0's 2131230897.
		 */
		public static final int drawable_Q0 = 2131231821;
		public static final int drawable_R0 = 2131231822;
		public static final int drawable_S0 = 2131231823;
		public static final int drawable_T0 = 2131231824;
		public static final int drawable_U0 = 2131231825;
		public static final int drawable_V0 = 2131231826;
		public static final int drawable_W0 = 2131231827;
		public static final int drawable_X0 = 2131231828;
		/**
		 * Skips 2131231829, the one single-value gap in this holder, so drawable_X0 + 1 names
		 * nothing here.
		 */
		public static final int drawable_Y0 = 2131231830;
		public static final int drawable_Z0 = 2131231831;
		public static final int drawable_a1 = 2131231832;
		public static final int drawable_b1 = 2131231833;
		/**
		 * Last run: two values, far above the rest.
		 */
		public static final int drawable_c1 = 2131232093;
		public static final int drawable_d1 = 2131232094;
	}
	/**
	 * 350 constants with distinct values between 2131820551 and 2131821242. Unlike the other
	 * holders, declaration order does not follow value order: several fields sit below or above
	 * their neighbours. Code that sorts, ranges over or binary-searches these values must sort the
	 * values themselves, not rely on field order.
	 */
	public static final class Strings{
		private Strings(){}
		/**
		 * Lowest value here. 2131820553, between string_b and string_c, belongs to no constant.
		 */
		public static final int string_a = 2131820551;
		public static final int string_b = 2131820552;
		public static final int string_c = 2131820554;
		public static final int string_d = 2131820555;
		public static final int string_e = 2131820556;
		public static final int string_f = 2131820572;
		public static final int string_g = 2131820573;
		public static final int string_h = 2131820574;
		public static final int string_i = 2131820575;
		public static final int string_j = 2131820576;
		/**
		 * string_k is 2131820579 and string_l just below it is 2131820578: the first place where
		 * value order runs against declaration order.
		 */
		public static final int string_k = 2131820579;
		public static final int string_l = 2131820578;
		public static final int string_m = 2131820583;
		public static final int string_n = 2131820584;
		public static final int string_o = 2131820585;
		public static final int string_p = 2131820586;
		public static final int string_q = 2131820587;
		public static final int string_r = 2131820588;
		public static final int string_s = 2131820589;
		public static final int string_t = 2131820590;
		public static final int string_u = 2131820591;
		public static final int string_v = 2131820592;
		public static final int string_w = 2131820593;
		public static final int string_x = 2131820594;
		public static final int string_y = 2131820595;
		public static final int string_z = 2131820596;
		public static final int string_A = 2131820597;
		public static final int string_B = 2131820598;
		public static final int string_C = 2131820599;
		public static final int string_D = 2131820600;
		public static final int string_E = 2131820601;
		public static final int string_F = 2131820602;
		public static final int string_G = 2131820603;
		public static final int string_H = 2131820604;
		public static final int string_I = 2131820605;
		public static final int string_J = 2131820606;
		public static final int string_K = 2131820607;
		public static final int string_L = 2131820608;
		public static final int string_M = 2131820609;
		public static final int string_N = 2131820610;
		public static final int string_O = 2131820611;
		public static final int string_P = 2131820612;
		public static final int string_Q = 2131820613;
		public static final int string_R = 2131820614;
		public static final int string_S = 2131820615;
		public static final int string_T = 2131820616;
		public static final int string_U = 2131820617;
		public static final int string_V = 2131820618;
		public static final int string_W = 2131820619;
		public static final int string_X = 2131820620;
		public static final int string_Y = 2131820621;
		public static final int string_Z = 2131820622;
		public static final int string_a0 = 2131820623;
		public static final int string_b0 = 2131820624;
		public static final int string_c0 = 2131820625;
		public static final int string_d0 = 2131820626;
		public static final int string_e0 = 2131820627;
		public static final int string_f0 = 2131820632;
		public static final int string_g0 = 2131820633;
		public static final int string_h0 = 2131820634;
		/**
		 * string_i0 to string_o0 take 2131820668 to 2131820674, above the values declared after
		 * them.
		 */
		public static final int string_i0 = 2131820668;
		public static final int string_j0 = 2131820669;
		public static final int string_k0 = 2131820670;
		public static final int string_l0 = 2131820671;
		public static final int string_m0 = 2131820672;
		public static final int string_n0 = 2131820673;
		public static final int string_o0 = 2131820674;
		/**
		 * Drops back. string_p0 through string_C0 fill 2131820635 to 2131820648, all below
		 * string_i0's 2131820668, though declared after it.
		 */
		public static final int string_p0 = 2131820635;
		public static final int string_q0 = 2131820636;
		public static final int string_r0 = 2131820637;
		/**
		 * 2131820641 comes ahead of string_t0 to string_v0, which hold 2131820638 to 2131820640.
		 */
		public static final int string_s0 = 2131820641;
		public static final int string_t0 = 2131820638;
		public static final int string_u0 = 2131820639;
		public static final int string_v0 = 2131820640;
		public static final int string_w0 = 2131820642;
		public static final int string_x0 = 2131820643;
		public static final int string_y0 = 2131820644;
		/**
		 * 2131820648 is declared before string_A0 to string_C0, which hold 2131820645 to
		 * 2131820647.
		 */
		public static final int string_z0 = 2131820648;
		public static final int string_A0 = 2131820645;
		public static final int string_B0 = 2131820646;
		public static final int string_C0 = 2131820647;
		/**
		 * 2131820701 comes before string_E0 to string_H0 at 2131820693 to 2131820696. No string_
		 * constant holds 2131820697 to 2131820700 or 2131820702.
		 */
		public static final int string_D0 = 2131820701;
		public static final int string_E0 = 2131820693;
		public static final int string_F0 = 2131820694;
		public static final int string_G0 = 2131820695;
		public static final int string_H0 = 2131820696;
		public static final int string_I0 = 2131820703;
		public static final int string_J0 = 2131820704;
		public static final int string_K0 = 2131820705;
		public static final int string_L0 = 2131820706;
		public static final int string_M0 = 2131820707;
		public static final int string_N0 = 2131820708;
		public static final int string_O0 = 2131820709;
		public static final int string_P0 = 2131820710;
		public static final int string_Q0 = 2131820711;
		/**
		 * 2131820716 is declared between string_Q0's 2131820711 and string_S0's 2131820712.
		 */
		public static final int string_R0 = 2131820716;
		public static final int string_S0 = 2131820712;
		public static final int string_T0 = 2131820713;
		public static final int string_U0 = 2131820714;
		public static final int string_V0 = 2131820715;
		public static final int string_W0 = 2131820717;
		public static final int string_X0 = 2131820718;
		public static final int string_Y0 = 2131820719;
		public static final int string_Z0 = 2131820720;
		public static final int string_a1 = 2131820721;
		public static final int string_b1 = 2131820722;
		public static final int string_c1 = 2131820723;
		public static final int string_d1 = 2131820724;
		public static final int string_e1 = 2131820725;
		public static final int string_f1 = 2131820726;
		public static final int string_g1 = 2131820727;
		public static final int string_h1 = 2131820728;
		public static final int string_i1 = 2131820729;
		public static final int string_j1 = 2131820730;
		public static final int string_k1 = 2131820731;
		/**
		 * string_l1 and string_m1, at 2131820737 and 2131820738, come before string_n1 to
		 * string_r1 at 2131820732 to 2131820736.
		 */
		public static final int string_l1 = 2131820737;
		public static final int string_m1 = 2131820738;
		public static final int string_n1 = 2131820732;
		public static final int string_o1 = 2131820733;
		public static final int string_p1 = 2131820734;
		public static final int string_q1 = 2131820735;
		public static final int string_r1 = 2131820736;
		public static final int string_s1 = 2131820739;
		public static final int string_t1 = 2131820740;
		public static final int string_u1 = 2131820741;
		public static final int string_v1 = 2131820742;
		public static final int string_w1 = 2131820743;
		public static final int string_x1 = 2131820744;
		public static final int string_y1 = 2131820745;
		public static final int string_z1 = 2131820746;
		public static final int string_A1 = 2131820747;
		public static final int string_B1 = 2131820748;
		public static final int string_C1 = 2131820749;
		public static final int string_D1 = 2131820750;
		public static final int string_E1 = 2131820751;
		public static final int string_F1 = 2131820752;
		public static final int string_G1 = 2131820753;
		public static final int string_H1 = 2131820754;
		public static final int string_I1 = 2131820755;
		public static final int string_J1 = 2131820756;
		public static final int string_K1 = 2131820757;
		public static final int string_L1 = 2131820758;
		public static final int string_M1 = 2131820759;
		public static final int string_N1 = 2131820760;
		public static final int string_O1 = 2131820761;
		public static final int string_P1 = 2131820762;
		public static final int string_Q1 = 2131820763;
		public static final int string_R1 = 2131820764;
		public static final int string_S1 = 2131820765;
		public static final int string_T1 = 2131820766;
		public static final int string_U1 = 2131820767;
		public static final int string_V1 = 2131820768;
		public static final int string_W1 = 2131820769;
		public static final int string_X1 = 2131820770;
		public static final int string_Y1 = 2131820771;
		public static final int string_Z1 = 2131820772;
		public static final int string_a2 = 2131820773;
		public static final int string_b2 = 2131820774;
		public static final int string_c2 = 2131820775;
		public static final int string_d2 = 2131820776;
		public static final int string_e2 = 2131820777;
		/**
		 * Jump from string_e2's 2131820777 to 2131820861; nothing in between is named here.
		 */
		public static final int string_f2 = 2131820861;
		public static final int string_g2 = 2131820862;
		public static final int string_h2 = 2131820867;
		public static final int string_i2 = 2131820868;
		public static final int string_j2 = 2131820869;
		public static final int string_k2 = 2131820870;
		public static final int string_l2 = 2131820871;
		public static final int string_m2 = 2131820872;
		public static final int string_n2 = 2131820873;
		public static final int string_o2 = 2131820874;
		public static final int string_p2 = 2131820884;
		public static final int string_q2 = 2131820885;
		public static final int string_r2 = 2131820886;
		public static final int string_s2 = 2131820887;
		public static final int string_t2 = 2131820888;
		public static final int string_u2 = 2131820889;
		public static final int string_v2 = 2131820890;
		public static final int string_w2 = 2131820891;
		public static final int string_x2 = 2131820892;
		/**
		 * 2131820898 is declared between string_x2's 2131820892 and string_z2's 2131820893.
		 */
		public static final int string_y2 = 2131820898;
		public static final int string_z2 = 2131820893;
		public static final int string_A2 = 2131820894;
		public static final int string_B2 = 2131820895;
		public static final int string_C2 = 2131820896;
		public static final int string_D2 = 2131820897;
		public static final int string_E2 = 2131820899;
		public static final int string_F2 = 2131820900;
		public static final int string_G2 = 2131820936;
		public static final int string_H2 = 2131820937;
		public static final int string_I2 = 2131820938;
		public static final int string_J2 = 2131820939;
		public static final int string_K2 = 2131820940;
		public static final int string_L2 = 2131820941;
		public static final int string_M2 = 2131820942;
		public static final int string_N2 = 2131820943;
		public static final int string_O2 = 2131820944;
		public static final int string_P2 = 2131820945;
		public static final int string_Q2 = 2131820946;
		public static final int string_R2 = 2131820947;
		public static final int string_S2 = 2131820948;
		public static final int string_T2 = 2131820949;
		public static final int string_U2 = 2131820950;
		public static final int string_V2 = 2131820951;
		public static final int string_W2 = 2131820952;
		public static final int string_X2 = 2131820953;
		public static final int string_Y2 = 2131820954;
		public static final int string_Z2 = 2131820955;
		public static final int string_a3 = 2131820956;
		public static final int string_b3 = 2131820957;
		public static final int string_c3 = 2131820958;
		public static final int string_d3 = 2131820959;
		public static final int string_e3 = 2131820960;
		public static final int string_f3 = 2131820961;
		public static final int string_g3 = 2131820962;
		public static final int string_h3 = 2131820963;
		public static final int string_i3 = 2131820964;
		public static final int string_j3 = 2131820965;
		public static final int string_k3 = 2131820966;
		public static final int string_l3 = 2131820967;
		public static final int string_m3 = 2131820968;
		public static final int string_n3 = 2131820969;
		public static final int string_o3 = 2131820970;
		public static final int string_p3 = 2131820971;
		public static final int string_q3 = 2131820972;
		public static final int string_r3 = 2131820973;
		public static final int string_s3 = 2131820974;
		public static final int string_t3 = 2131820975;
		public static final int string_u3 = 2131820976;
		public static final int string_v3 = 2131820977;
		public static final int string_w3 = 2131820978;
		public static final int string_x3 = 2131820979;
		public static final int string_y3 = 2131820980;
		public static final int string_z3 = 2131820981;
		public static final int string_A3 = 2131820982;
		public static final int string_B3 = 2131820983;
		public static final int string_C3 = 2131820984;
		public static final int string_D3 = 2131820985;
		public static final int string_E3 = 2131820987;
		public static final int string_F3 = 2131820990;
		public static final int string_G3 = 2131820992;
		public static final int string_H3 = 2131821023;
		public static final int string_I3 = 2131821024;
		public static final int string_J3 = 2131821025;
		/**
		 * string_K3 through string_S3 hold 2131821106 to 2131821114, above every value up to
		 * string_p4. string_T3 then drops back to 2131821027.
		 */
		public static final int string_K3 = 2131821106;
		public static final int string_L3 = 2131821107;
		public static final int string_M3 = 2131821108;
		public static final int string_N3 = 2131821109;
		public static final int string_O3 = 2131821110;
		public static final int string_P3 = 2131821111;
		public static final int string_Q3 = 2131821112;
		public static final int string_R3 = 2131821113;
		public static final int string_S3 = 2131821114;
		public static final int string_T3 = 2131821027;
		public static final int string_U3 = 2131821028;
		public static final int string_V3 = 2131821029;
		public static final int string_W3 = 2131821030;
		public static final int string_X3 = 2131821031;
		/**
		 * 2131821034 is declared before string_Z3 and string_a4 at 2131821032 and 2131821033.
		 */
		public static final int string_Y3 = 2131821034;
		public static final int string_Z3 = 2131821032;
		public static final int string_a4 = 2131821033;
		public static final int string_b4 = 2131821035;
		public static final int string_c4 = 2131821036;
		/**
		 * 2131821039 is declared ahead of string_e4 and string_f4 at 2131821037 and 2131821038.
		 */
		public static final int string_d4 = 2131821039;
		public static final int string_e4 = 2131821037;
		public static final int string_f4 = 2131821038;
		public static final int string_g4 = 2131821040;
		public static final int string_h4 = 2131821041;
		public static final int string_i4 = 2131821042;
		public static final int string_j4 = 2131821043;
		/**
		 * 2131821046 is declared ahead of string_l4 and string_m4 at 2131821044 and 2131821045.
		 */
		public static final int string_k4 = 2131821046;
		public static final int string_l4 = 2131821044;
		public static final int string_m4 = 2131821045;
		public static final int string_n4 = 2131821047;
		public static final int string_o4 = 2131821048;
		public static final int string_p4 = 2131821168;
		public static final int string_q4 = 2131821169;
		public static final int string_r4 = 2131821170;
		public static final int string_s4 = 2131821171;
		public static final int string_t4 = 2131821172;
		public static final int string_u4 = 2131821173;
		public static final int string_v4 = 2131821174;
		public static final int string_w4 = 2131821175;
		public static final int string_x4 = 2131821176;
		public static final int string_y4 = 2131821177;
		public static final int string_z4 = 2131821178;
		public static final int string_A4 = 2131821179;
		/**
		 * string_B4 and string_C4, at 2131821185 and 2131821186, come before string_D4 to
		 * string_H4 at 2131821180 to 2131821184.
		 */
		public static final int string_B4 = 2131821185;
		public static final int string_C4 = 2131821186;
		public static final int string_D4 = 2131821180;
		public static final int string_E4 = 2131821181;
		public static final int string_F4 = 2131821182;
		public static final int string_G4 = 2131821183;
		public static final int string_H4 = 2131821184;
		/**
		 * From here to string_L5 the values again rise by one per field, ending at the highest
		 * value in this holder, 2131821242.
		 */
		public static final int string_I4 = 2131821187;
		public static final int string_J4 = 2131821188;
		public static final int string_K4 = 2131821189;
		public static final int string_L4 = 2131821190;
		public static final int string_M4 = 2131821191;
		public static final int string_N4 = 2131821192;
		public static final int string_O4 = 2131821193;
		public static final int string_P4 = 2131821194;
		public static final int string_Q4 = 2131821195;
		public static final int string_R4 = 2131821196;
		public static final int string_S4 = 2131821197;
		public static final int string_T4 = 2131821198;
		public static final int string_U4 = 2131821199;
		public static final int string_V4 = 2131821200;
		public static final int string_W4 = 2131821201;
		public static final int string_X4 = 2131821202;
		public static final int string_Y4 = 2131821203;
		public static final int string_Z4 = 2131821204;
		public static final int string_a5 = 2131821205;
		public static final int string_b5 = 2131821206;
		public static final int string_c5 = 2131821207;
		public static final int string_d5 = 2131821208;
		public static final int string_e5 = 2131821209;
		public static final int string_f5 = 2131821210;
		public static final int string_g5 = 2131821211;
		public static final int string_h5 = 2131821212;
		public static final int string_i5 = 2131821213;
		public static final int string_j5 = 2131821214;
		public static final int string_k5 = 2131821215;
		public static final int string_l5 = 2131821216;
		public static final int string_m5 = 2131821217;
		public static final int string_n5 = 2131821218;
		public static final int string_o5 = 2131821219;
		public static final int string_p5 = 2131821220;
		public static final int string_q5 = 2131821221;
		public static final int string_r5 = 2131821222;
		public static final int string_s5 = 2131821223;
		public static final int string_t5 = 2131821224;
		public static final int string_u5 = 2131821225;
		public static final int string_v5 = 2131821226;
		public static final int string_w5 = 2131821227;
		public static final int string_x5 = 2131821228;
		public static final int string_y5 = 2131821229;
		public static final int string_z5 = 2131821230;
		public static final int string_A5 = 2131821231;
		public static final int string_B5 = 2131821232;
		public static final int string_C5 = 2131821233;
		public static final int string_D5 = 2131821234;
		public static final int string_E5 = 2131821235;
		public static final int string_F5 = 2131821236;
		public static final int string_G5 = 2131821237;
		public static final int string_H5 = 2131821238;
		public static final int string_I5 = 2131821239;
		public static final int string_J5 = 2131821240;
		public static final int string_K5 = 2131821241;
		public static final int string_L5 = 2131821242;
	}
	/**
	 * 87 constants rising from 2131099648 to 2131100073 in declaration order.
	 */
	public static final class Colors{
		private Colors(){}
		/**
		 * color_a through color_A are consecutive, 2131099648 to 2131099674; after that the values
		 * jump, so offsets from color_a match field positions only within this first run.
		 */
		public static final int color_a = 2131099648;
		public static final int color_b = 2131099649;
		public static final int color_c = 2131099650;
		public static final int color_d = 2131099651;
		public static final int color_e = 2131099652;
		public static final int color_f = 2131099653;
		public static final int color_g = 2131099654;
		public static final int color_h = 2131099655;
		public static final int color_i = 2131099656;
		public static final int color_j = 2131099657;
		public static final int color_k = 2131099658;
		public static final int color_l = 2131099659;
		public static final int color_m = 2131099660;
		public static final int color_n = 2131099661;
		public static final int color_o = 2131099662;
		public static final int color_p = 2131099663;
		public static final int color_q = 2131099664;
		public static final int color_r = 2131099665;
		public static final int color_s = 2131099666;
		public static final int color_t = 2131099667;
		public static final int color_u = 2131099668;
		public static final int color_v = 2131099669;
		public static final int color_w = 2131099670;
		public static final int color_x = 2131099671;
		public static final int color_y = 2131099672;
		public static final int color_z = 2131099673;
		public static final int color_A = 2131099674;
		/**
		 * Jumps by 11 from color_A's 2131099674.
		 */
		public static final int color_B = 2131099685;
		public static final int color_C = 2131099686;
		public static final int color_D = 2131099689;
		public static final int color_E = 2131099690;
		public static final int color_F = 2131099691;
		public static final int color_G = 2131099692;
		public static final int color_H = 2131099696;
		public static final int color_I = 2131099697;
		public static final int color_J = 2131099698;
		public static final int color_K = 2131099699;
		public static final int color_L = 2131099700;
		public static final int color_M = 2131099701;
		public static final int color_N = 2131099706;
		public static final int color_O = 2131099707;
		/**
		 * Largest jump in this holder: 101 above color_O's 2131099707.
		 */
		public static final int color_P = 2131099808;
		public static final int color_Q = 2131099809;
		public static final int color_R = 2131099810;
		public static final int color_S = 2131099811;
		public static final int color_T = 2131099820;
		public static final int color_U = 2131099821;
		public static final int color_V = 2131099847;
		public static final int color_W = 2131099848;
		public static final int color_X = 2131099857;
		public static final int color_Y = 2131099858;
		public static final int color_Z = 2131099879;
		public static final int color_a0 = 2131099880;
		public static final int color_b0 = 2131099881;
		public static final int color_c0 = 2131099883;
		public static final int color_d0 = 2131099884;
		public static final int color_e0 = 2131099885;
		public static final int color_f0 = 2131099886;
		public static final int color_g0 = 2131099887;
		public static final int color_h0 = 2131099888;
		public static final int color_i0 = 2131099889;
		public static final int color_j0 = 2131099890;
		public static final int color_k0 = 2131099891;
		public static final int color_l0 = 2131099980;
		public static final int color_m0 = 2131099981;
		public static final int color_n0 = 2131099998;
		public static final int color_o0 = 2131099999;
		public static final int color_p0 = 2131100000;
		public static final int color_q0 = 2131100001;
		public static final int color_r0 = 2131100002;
		public static final int color_s0 = 2131100003;
		public static final int color_t0 = 2131100004;
		public static final int color_u0 = 2131100005;
		public static final int color_v0 = 2131100022;
		public static final int color_w0 = 2131100023;
		public static final int color_x0 = 2131100027;
		public static final int color_y0 = 2131100028;
		public static final int color_z0 = 2131100029;
		public static final int color_A0 = 2131100030;
		public static final int color_B0 = 2131100044;
		public static final int color_C0 = 2131100045;
		public static final int color_D0 = 2131100046;
		public static final int color_E0 = 2131100047;
		public static final int color_F0 = 2131100048;
		public static final int color_G0 = 2131100049;
		public static final int color_H0 = 2131100072;
		public static final int color_I0 = 2131100073;
	}
	/**
	 * 117 constants rising from 2131165184 to 2131165758. dimen_a through dimen_z0 form one run of
	 * 78 consecutive values, 2131165184 to 2131165261; the rest come in shorter runs separated by
	 * jumps.
	 */
	public static final class Dimensions{
		private Dimensions(){}
		public static final int dimen_a = 2131165184;
		public static final int dimen_b = 2131165185;
		public static final int dimen_c = 2131165186;
		public static final int dimen_d = 2131165187;
		public static final int dimen_e = 2131165188;
		public static final int dimen_f = 2131165189;
		public static final int dimen_g = 2131165190;
		public static final int dimen_h = 2131165191;
		public static final int dimen_i = 2131165192;
		public static final int dimen_j = 2131165193;
		public static final int dimen_k = 2131165194;
		public static final int dimen_l = 2131165195;
		public static final int dimen_m = 2131165196;
		public static final int dimen_n = 2131165197;
		public static final int dimen_o = 2131165198;
		public static final int dimen_p = 2131165199;
		public static final int dimen_q = 2131165200;
		public static final int dimen_r = 2131165201;
		public static final int dimen_s = 2131165202;
		public static final int dimen_t = 2131165203;
		public static final int dimen_u = 2131165204;
		public static final int dimen_v = 2131165205;
		public static final int dimen_w = 2131165206;
		public static final int dimen_x = 2131165207;
		public static final int dimen_y = 2131165208;
		public static final int dimen_z = 2131165209;
		public static final int dimen_A = 2131165210;
		public static final int dimen_B = 2131165211;
		public static final int dimen_C = 2131165212;
		public static final int dimen_D = 2131165213;
		public static final int dimen_E = 2131165214;
		public static final int dimen_F = 2131165215;
		public static final int dimen_G = 2131165216;
		public static final int dimen_H = 2131165217;
		public static final int dimen_I = 2131165218;
		public static final int dimen_J = 2131165219;
		public static final int dimen_K = 2131165220;
		public static final int dimen_L = 2131165221;
		public static final int dimen_M = 2131165222;
		public static final int dimen_N = 2131165223;
		public static final int dimen_O = 2131165224;
		public static final int dimen_P = 2131165225;
		public static final int dimen_Q = 2131165226;
		public static final int dimen_R = 2131165227;
		public static final int dimen_S = 2131165228;
		public static final int dimen_T = 2131165229;
		public static final int dimen_U = 2131165230;
		public static final int dimen_V = 2131165231;
		public static final int dimen_W = 2131165232;
		public static final int dimen_X = 2131165233;
		public static final int dimen_Y = 2131165234;
		public static final int dimen_Z = 2131165235;
		public static final int dimen_a0 = 2131165236;
		public static final int dimen_b0 = 2131165237;
		public static final int dimen_c0 = 2131165238;
		public static final int dimen_d0 = 2131165239;
		public static final int dimen_e0 = 2131165240;
		public static final int dimen_f0 = 2131165241;
		public static final int dimen_g0 = 2131165242;
		public static final int dimen_h0 = 2131165243;
		public static final int dimen_i0 = 2131165244;
		public static final int dimen_j0 = 2131165245;
		public static final int dimen_k0 = 2131165246;
		public static final int dimen_l0 = 2131165247;
		public static final int dimen_m0 = 2131165248;
		public static final int dimen_n0 = 2131165249;
		public static final int dimen_o0 = 2131165250;
		public static final int dimen_p0 = 2131165251;
		public static final int dimen_q0 = 2131165252;
		public static final int dimen_r0 = 2131165253;
		public static final int dimen_s0 = 2131165254;
		public static final int dimen_t0 = 2131165255;
		public static final int dimen_u0 = 2131165256;
		public static final int dimen_v0 = 2131165257;
		public static final int dimen_w0 = 2131165258;
		public static final int dimen_x0 = 2131165259;
		public static final int dimen_y0 = 2131165260;
		public static final int dimen_z0 = 2131165261;
		/**
		 * Jump of 35 above dimen_z0's 2131165261 ends the long run.
		 */
		public static final int dimen_A0 = 2131165296;
		public static final int dimen_B0 = 2131165297;
		public static final int dimen_C0 = 2131165298;
		public static final int dimen_D0 = 2131165299;
		public static final int dimen_E0 = 2131165300;
		public static final int dimen_F0 = 2131165301;
		public static final int dimen_G0 = 2131165302;
		public static final int dimen_H0 = 2131165366;
		public static final int dimen_I0 = 2131165367;
		public static final int dimen_J0 = 2131165412;
		public static final int dimen_K0 = 2131165413;
		public static final int dimen_L0 = 2131165414;
		/**
		 * Skips 2131165415, the one single-value gap in this holder.
		 */
		public static final int dimen_M0 = 2131165416;
		public static final int dimen_N0 = 2131165417;
		public static final int dimen_O0 = 2131165418;
		public static final int dimen_P0 = 2131165419;
		/**
		 * Jump of 275 from dimen_P0's 2131165419.
		 */
		public static final int dimen_Q0 = 2131165694;
		public static final int dimen_R0 = 2131165695;
		public static final int dimen_S0 = 2131165696;
		public static final int dimen_T0 = 2131165697;
		public static final int dimen_U0 = 2131165698;
		public static final int dimen_V0 = 2131165699;
		public static final int dimen_W0 = 2131165700;
		public static final int dimen_X0 = 2131165701;
		public static final int dimen_Y0 = 2131165702;
		public static final int dimen_Z0 = 2131165703;
		public static final int dimen_a1 = 2131165704;
		public static final int dimen_b1 = 2131165705;
		public static final int dimen_c1 = 2131165706;
		public static final int dimen_d1 = 2131165707;
		public static final int dimen_e1 = 2131165708;
		/**
		 * Last run, 43 above dimen_e1's 2131165708.
		 */
		public static final int dimen_f1 = 2131165751;
		public static final int dimen_g1 = 2131165752;
		public static final int dimen_h1 = 2131165753;
		public static final int dimen_i1 = 2131165754;
		public static final int dimen_j1 = 2131165755;
		public static final int dimen_k1 = 2131165756;
		public static final int dimen_l1 = 2131165757;
		public static final int dimen_m1 = 2131165758;
	}
	/**
	 * 29 constants. plural_a through plural_A are consecutive from 2131755008 to 2131755034, and
	 * the last two stand apart at 2131756488 and 2131756545.
	 */
	public static final class Plurals{
		private Plurals(){}
		public static final int plural_a = 2131755008;
		public static final int plural_b = 2131755009;
		public static final int plural_c = 2131755010;
		public static final int plural_d = 2131755011;
		public static final int plural_e = 2131755012;
		public static final int plural_f = 2131755013;
		public static final int plural_g = 2131755014;
		public static final int plural_h = 2131755015;
		public static final int plural_i = 2131755016;
		public static final int plural_j = 2131755017;
		public static final int plural_k = 2131755018;
		public static final int plural_l = 2131755019;
		public static final int plural_m = 2131755020;
		public static final int plural_n = 2131755021;
		public static final int plural_o = 2131755022;
		public static final int plural_p = 2131755023;
		public static final int plural_q = 2131755024;
		public static final int plural_r = 2131755025;
		public static final int plural_s = 2131755026;
		public static final int plural_t = 2131755027;
		public static final int plural_u = 2131755028;
		public static final int plural_v = 2131755029;
		public static final int plural_w = 2131755030;
		public static final int plural_x = 2131755031;
		public static final int plural_y = 2131755032;
		public static final int plural_z = 2131755033;
		public static final int plural_A = 2131755034;
		public static final int plural_B = 2131756488;
		public static final int plural_C = 2131756545;
	}
	/**
	 * 24 constants in two consecutive runs. attr_a to attr_l cover 2130771968 to 2130771979, then
	 * attr_m resumes at 2130771982. No constant here holds 2130771980 or 2130771981.
	 */
	public static final class Attributes{
		private Attributes(){}
		public static final int attr_a = 2130771968;
		public static final int attr_b = 2130771969;
		public static final int attr_c = 2130771970;
		public static final int attr_d = 2130771971;
		public static final int attr_e = 2130771972;
		public static final int attr_f = 2130771973;
		public static final int attr_g = 2130771974;
		public static final int attr_h = 2130771975;
		public static final int attr_i = 2130771976;
		public static final int attr_j = 2130771977;
		public static final int attr_k = 2130771978;
		public static final int attr_l = 2130771979;
		public static final int attr_m = 2130771982;
		public static final int attr_n = 2130771983;
		public static final int attr_o = 2130771984;
		public static final int attr_p = 2130771985;
		public static final int attr_q = 2130771986;
		public static final int attr_r = 2130771987;
		public static final int attr_s = 2130771988;
		public static final int attr_t = 2130771989;
		public static final int attr_u = 2130771990;
		public static final int attr_v = 2130771991;
		public static final int attr_w = 2130771992;
		public static final int attr_x = 2130771993;
	}
	/**
	 * Three consecutive values, 2131034114 to 2131034116.
	 */
	public static final class Booleans{
		private Booleans(){}
		public static final int bool_a = 2131034114;
		public static final int bool_b = 2131034115;
		public static final int bool_c = 2131034116;
	}
	/**
	 * 142 constants rising from 2131296280 to 2131297703. The first 33, identifier_a to
	 * identifier_G, are consecutive up to 2131296312; the rest are spread out with gaps.
	 */
	public static final class Identifiers{
		private Identifiers(){}
		public static final int identifier_a = 2131296280;
		public static final int identifier_b = 2131296281;
		public static final int identifier_c = 2131296282;
		public static final int identifier_d = 2131296283;
		public static final int identifier_e = 2131296284;
		public static final int identifier_f = 2131296285;
		public static final int identifier_g = 2131296286;
		public static final int identifier_h = 2131296287;
		public static final int identifier_i = 2131296288;
		public static final int identifier_j = 2131296289;
		public static final int identifier_k = 2131296290;
		public static final int identifier_l = 2131296291;
		public static final int identifier_m = 2131296292;
		public static final int identifier_n = 2131296293;
		public static final int identifier_o = 2131296294;
		public static final int identifier_p = 2131296295;
		public static final int identifier_q = 2131296296;
		public static final int identifier_r = 2131296297;
		public static final int identifier_s = 2131296298;
		public static final int identifier_t = 2131296299;
		public static final int identifier_u = 2131296300;
		public static final int identifier_v = 2131296301;
		public static final int identifier_w = 2131296302;
		public static final int identifier_x = 2131296303;
		public static final int identifier_y = 2131296304;
		public static final int identifier_z = 2131296305;
		public static final int identifier_A = 2131296306;
		public static final int identifier_B = 2131296307;
		public static final int identifier_C = 2131296308;
		public static final int identifier_D = 2131296309;
		public static final int identifier_E = 2131296310;
		public static final int identifier_F = 2131296311;
		public static final int identifier_G = 2131296312;
		/**
		 * Skips 2131296313, the first gap in this holder.
		 */
		public static final int identifier_H = 2131296314;
		public static final int identifier_I = 2131296315;
		public static final int identifier_J = 2131296316;
		public static final int identifier_K = 2131296318;
		public static final int identifier_L = 2131296319;
		public static final int identifier_M = 2131296320;
		public static final int identifier_N = 2131296321;
		public static final int identifier_O = 2131296322;
		public static final int identifier_P = 2131296323;
		public static final int identifier_Q = 2131296324;
		public static final int identifier_R = 2131296325;
		public static final int identifier_S = 2131296326;
		public static final int identifier_T = 2131296327;
		public static final int identifier_U = 2131296328;
		public static final int identifier_V = 2131296329;
		public static final int identifier_W = 2131296330;
		public static final int identifier_X = 2131296331;
		public static final int identifier_Y = 2131296341;
		public static final int identifier_Z = 2131296342;
		public static final int identifier_a0 = 2131296343;
		public static final int identifier_b0 = 2131296353;
		public static final int identifier_c0 = 2131296372;
		public static final int identifier_d0 = 2131296391;
		public static final int identifier_e0 = 2131296410;
		public static final int identifier_f0 = 2131296442;
		public static final int identifier_g0 = 2131296445;
		public static final int identifier_h0 = 2131296451;
		public static final int identifier_i0 = 2131296481;
		public static final int identifier_j0 = 2131296482;
		public static final int identifier_k0 = 2131296498;
		public static final int identifier_l0 = 2131296499;
		public static final int identifier_m0 = 2131296519;
		public static final int identifier_n0 = 2131296520;
		public static final int identifier_o0 = 2131296528;
		public static final int identifier_p0 = 2131296565;
		public static final int identifier_q0 = 2131296653;
		public static final int identifier_r0 = 2131296655;
		public static final int identifier_s0 = 2131296683;
		public static final int identifier_t0 = 2131296730;
		public static final int identifier_u0 = 2131296777;
		public static final int identifier_v0 = 2131296786;
		public static final int identifier_w0 = 2131296787;
		public static final int identifier_x0 = 2131296792;
		public static final int identifier_y0 = 2131296800;
		public static final int identifier_z0 = 2131296821;
		public static final int identifier_A0 = 2131296848;
		public static final int identifier_B0 = 2131296849;
		public static final int identifier_C0 = 2131296863;
		public static final int identifier_D0 = 2131296864;
		/**
		 * Jump of 244 above identifier_D0's 2131296864.
		 */
		public static final int identifier_E0 = 2131297108;
		public static final int identifier_F0 = 2131297158;
		public static final int identifier_G0 = 2131297190;
		public static final int identifier_H0 = 2131297191;
		public static final int identifier_I0 = 2131297194;
		public static final int identifier_J0 = 2131297195;
		public static final int identifier_K0 = 2131297196;
		public static final int identifier_L0 = 2131297199;
		public static final int identifier_M0 = 2131297200;
		public static final int identifier_N0 = 2131297212;
		public static final int identifier_O0 = 2131297268;
		public static final int identifier_P0 = 2131297269;
		public static final int identifier_Q0 = 2131297286;
		public static final int identifier_R0 = 2131297298;
		public static final int identifier_S0 = 2131297300;
		public static final int identifier_T0 = 2131297337;
		public static final int identifier_U0 = 2131297339;
		public static final int identifier_V0 = 2131297340;
		public static final int identifier_W0 = 2131297341;
		public static final int identifier_X0 = 2131297349;
		public static final int identifier_Y0 = 2131297350;
		public static final int identifier_Z0 = 2131297359;
		public static final int identifier_a1 = 2131297360;
		public static final int identifier_b1 = 2131297361;
		public static final int identifier_c1 = 2131297362;
		public static final int identifier_d1 = 2131297363;
		public static final int identifier_e1 = 2131297364;
		public static final int identifier_f1 = 2131297365;
		public static final int identifier_g1 = 2131297366;
		public static final int identifier_h1 = 2131297367;
		public static final int identifier_i1 = 2131297376;
		public static final int identifier_j1 = 2131297398;
		public static final int identifier_k1 = 2131297403;
		public static final int identifier_l1 = 2131297408;
		public static final int identifier_m1 = 2131297409;
		public static final int identifier_n1 = 2131297410;
		public static final int identifier_o1 = 2131297423;
		public static final int identifier_p1 = 2131297424;
		public static final int identifier_q1 = 2131297432;
		public static final int identifier_r1 = 2131297433;
		public static final int identifier_s1 = 2131297434;
		public static final int identifier_t1 = 2131297435;
		public static final int identifier_u1 = 2131297436;
		public static final int identifier_v1 = 2131297440;
		public static final int identifier_w1 = 2131297442;
		public static final int identifier_x1 = 2131297443;
		public static final int identifier_y1 = 2131297444;
		public static final int identifier_z1 = 2131297450;
		public static final int identifier_A1 = 2131297451;
		public static final int identifier_B1 = 2131297453;
		public static final int identifier_C1 = 2131297454;
		public static final int identifier_D1 = 2131297493;
		public static final int identifier_E1 = 2131297494;
		public static final int identifier_F1 = 2131297495;
		public static final int identifier_G1 = 2131297501;
		public static final int identifier_H1 = 2131297509;
		public static final int identifier_I1 = 2131297663;
		public static final int identifier_J1 = 2131297665;
		public static final int identifier_K1 = 2131297668;
		public static final int identifier_L1 = 2131297703;
	}
	/**
	 * Five values rising from 2131361794 to 2131361846, not consecutive: anim_b to anim_c skips
	 * two values, and anim_e sits 46 above anim_d.
	 */
	public static final class Animations{
		private Animations(){}
		public static final int anim_a = 2131361794;
		public static final int anim_b = 2131361795;
		public static final int anim_c = 2131361798;
		public static final int anim_d = 2131361800;
		public static final int anim_e = 2131361846;
	}
	/**
	 * Seven consecutive values from 2131427328 to 2131427334, so within this holder a field's
	 * position equals its offset from animator_a; for example, animator_d is animator_a + 3.
	 */
	public static final class Animators{
		private Animators(){}
		public static final int animator_a = 2131427328;
		public static final int animator_b = 2131427329;
		public static final int animator_c = 2131427330;
		public static final int animator_d = 2131427331;
		public static final int animator_e = 2131427332;
		public static final int animator_f = 2131427333;
		public static final int animator_g = 2131427334;
	}
	/**
	 * 39 constants rising from 2131492864 to 2131493109. menu_a to menu_B are 28 consecutive
	 * values up to 2131492891; the later ones are spaced apart.
	 */
	public static final class Menus{
		private Menus(){}
		public static final int menu_a = 2131492864;
		public static final int menu_b = 2131492865;
		public static final int menu_c = 2131492866;
		public static final int menu_d = 2131492867;
		public static final int menu_e = 2131492868;
		public static final int menu_f = 2131492869;
		public static final int menu_g = 2131492870;
		public static final int menu_h = 2131492871;
		public static final int menu_i = 2131492872;
		public static final int menu_j = 2131492873;
		public static final int menu_k = 2131492874;
		public static final int menu_l = 2131492875;
		public static final int menu_m = 2131492876;
		public static final int menu_n = 2131492877;
		public static final int menu_o = 2131492878;
		public static final int menu_p = 2131492879;
		public static final int menu_q = 2131492880;
		public static final int menu_r = 2131492881;
		public static final int menu_s = 2131492882;
		public static final int menu_t = 2131492883;
		public static final int menu_u = 2131492884;
		public static final int menu_v = 2131492885;
		public static final int menu_w = 2131492886;
		public static final int menu_x = 2131492887;
		public static final int menu_y = 2131492888;
		public static final int menu_z = 2131492889;
		public static final int menu_A = 2131492890;
		public static final int menu_B = 2131492891;
		public static final int menu_C = 2131492928;
		public static final int menu_D = 2131493073;
		public static final int menu_E = 2131493074;
		public static final int menu_F = 2131493081;
		public static final int menu_G = 2131493082;
		public static final int menu_H = 2131493086;
		public static final int menu_I = 2131493087;
		public static final int menu_J = 2131493102;
		public static final int menu_K = 2131493103;
		public static final int menu_L = 2131493104;
		public static final int menu_M = 2131493109;
	}
	/**
	 * Two kinds of members: 42 int arrays, each listing its numbers in strictly rising order, and
	 * 429 int constants from 0 to 124 used as positions within those arrays. An index means
	 * something only together with an array: index 0 picks 16842931 from styleable_E but
	 * 2130968640 from styleable_a. The arrays are not compile-time constants. They are created
	 * when this class initialises, and every reader shares the same array object. The index
	 * constants are inlined like the other scalars, so reading one does not initialise this class.
	 */
	public static final class Styleables{
		private Styleables(){}
		/**
		 * 29 entries, all numbers that Layouts also declares, from layout_X's 2130968640 to
		 * layout_W3's 2130969544. Valid positions are 0 to 28. The order rises like every array
		 * here, which keeps Arrays.binarySearch usable on it.
		 */
		public static final int[] styleable_a = {2130968640, 2130968647, 2130968648, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130968858, 2130968879, 2130968880, 2130968906, 2130969015, 2130969022, 2130969028, 2130969029, 2130969032, 2130969045, 2130969063, 2130969176, 2130969260, 2130969319, 2130969327, 2130969328, 2130969423, 2130969427, 2130969531, 2130969544};
		/**
		 * Index constants are sorted by the letter in their names, not grouped by array. A value
		 * of 29 fits only styleable_f1 and styleable_k7, and any value from 30 up fits only
		 * styleable_f1, the one array with more than 30 entries.
		 */
		public static final int styleable_A = 25;
		public static final int styleable_A0 = 3;
		public static final int styleable_A1 = 20;
		/**
		 * Worked lookup: styleable_f1[72] is 2130969162, the value of layout_X1. The runs a2 to z2
		 * (46 to 71) and A2 to Z2 (72 to 97) rise by one per letter, and every value in them lies
		 * past the end of all arrays but styleable_f1.
		 */
		public static final int styleable_A2 = 72;
		/**
		 * The only index constant equal to 124, the last valid position of styleable_f1.
		 * styleable_f1[124] is 2130969607, layout_r4's value. Applied to any shorter array, it
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public static final int styleable_A3 = 124;
		public static final int styleable_A4 = 8;
		public static final int styleable_A5 = 19;
		public static final int styleable_A6 = 4;
		public static final int styleable_A7 = 15;
		public static final int styleable_B = 26;
		public static final int styleable_B1 = 21;
		public static final int styleable_B2 = 73;
		public static final int styleable_B4 = 9;
		public static final int styleable_B5 = 20;
		public static final int styleable_B6 = 5;
		public static final int styleable_B7 = 16;
		public static final int styleable_C = 27;
		public static final int styleable_C0 = 0;
		public static final int styleable_C1 = 22;
		public static final int styleable_C2 = 74;
		public static final int styleable_C3 = 0;
		public static final int styleable_C4 = 10;
		public static final int styleable_C5 = 21;
		public static final int styleable_C7 = 17;
		public static final int styleable_D = 28;
		public static final int styleable_D0 = 1;
		public static final int styleable_D1 = 23;
		public static final int styleable_D2 = 75;
		public static final int styleable_D4 = 11;
		public static final int styleable_D5 = 22;
		public static final int styleable_D6 = 0;
		public static final int styleable_D7 = 18;
		public static final int styleable_E0 = 2;
		public static final int styleable_E1 = 24;
		public static final int styleable_E2 = 76;
		public static final int styleable_E3 = 0;
		public static final int styleable_E7 = 19;
		/**
		 * Index 0 appears in many constants. It is valid for every array except styleable_I, which
		 * has no entries.
		 */
		public static final int styleable_F = 0;
		public static final int styleable_F0 = 3;
		public static final int styleable_F1 = 25;
		public static final int styleable_F2 = 77;
		public static final int styleable_F3 = 1;
		public static final int styleable_F4 = 0;
		public static final int styleable_F5 = 0;
		public static final int styleable_F6 = 0;
		public static final int styleable_F7 = 20;
		public static final int styleable_G0 = 4;
		public static final int styleable_G1 = 26;
		public static final int styleable_G2 = 78;
		public static final int styleable_G3 = 2;
		public static final int styleable_G4 = 1;
		public static final int styleable_G5 = 1;
		public static final int styleable_G6 = 1;
		public static final int styleable_G7 = 21;
		public static final int styleable_H = 0;
		public static final int styleable_H0 = 5;
		public static final int styleable_H1 = 27;
		public static final int styleable_H2 = 79;
		public static final int styleable_H3 = 3;
		public static final int styleable_H5 = 2;
		public static final int styleable_H6 = 2;
		public static final int styleable_H7 = 22;
		public static final int styleable_I0 = 6;
		public static final int styleable_I1 = 28;
		public static final int styleable_I2 = 80;
		public static final int styleable_I3 = 4;
		public static final int styleable_I4 = 0;
		public static final int styleable_I5 = 3;
		public static final int styleable_I6 = 3;
		public static final int styleable_I7 = 23;
		public static final int styleable_J1 = 29;
		public static final int styleable_J2 = 81;
		public static final int styleable_J4 = 1;
		public static final int styleable_J5 = 4;
		public static final int styleable_J6 = 4;
		public static final int styleable_J7 = 24;
		public static final int styleable_K = 0;
		public static final int styleable_K0 = 0;
		public static final int styleable_K1 = 30;
		public static final int styleable_K2 = 82;
		public static final int styleable_K3 = 0;
		public static final int styleable_K4 = 2;
		public static final int styleable_K5 = 5;
		public static final int styleable_K6 = 5;
		public static final int styleable_K7 = 25;
		public static final int styleable_L = 1;
		public static final int styleable_L0 = 1;
		public static final int styleable_L1 = 31;
		public static final int styleable_L2 = 83;
		public static final int styleable_L3 = 1;
		public static final int styleable_L4 = 3;
		public static final int styleable_L5 = 6;
		public static final int styleable_L6 = 6;
		public static final int styleable_L7 = 26;
		public static final int styleable_M = 2;
		public static final int styleable_M0 = 2;
		public static final int styleable_M1 = 32;
		public static final int styleable_M2 = 84;
		public static final int styleable_M3 = 2;
		public static final int styleable_M4 = 4;
		public static final int styleable_M5 = 7;
		public static final int styleable_M6 = 7;
		public static final int styleable_M7 = 27;
		public static final int styleable_N = 3;
		public static final int styleable_N0 = 3;
		public static final int styleable_N1 = 33;
		public static final int styleable_N2 = 85;
		public static final int styleable_N3 = 3;
		public static final int styleable_N4 = 5;
		public static final int styleable_N5 = 8;
		public static final int styleable_N6 = 8;
		public static final int styleable_N7 = 28;
		public static final int styleable_O = 4;
		public static final int styleable_O0 = 4;
		public static final int styleable_O1 = 34;
		public static final int styleable_O2 = 86;
		public static final int styleable_O4 = 6;
		public static final int styleable_O6 = 9;
		public static final int styleable_O7 = 29;
		public static final int styleable_P = 5;
		public static final int styleable_P0 = 5;
		public static final int styleable_P1 = 35;
		public static final int styleable_P2 = 87;
		public static final int styleable_P3 = 0;
		public static final int styleable_P4 = 7;
		public static final int styleable_P5 = 0;
		public static final int styleable_P6 = 10;
		public static final int styleable_Q0 = 6;
		public static final int styleable_Q1 = 36;
		public static final int styleable_Q2 = 88;
		public static final int styleable_Q3 = 1;
		public static final int styleable_Q4 = 8;
		public static final int styleable_Q5 = 1;
		public static final int styleable_Q6 = 11;
		public static final int styleable_Q7 = 0;
		public static final int styleable_R = 0;
		public static final int styleable_R0 = 7;
		public static final int styleable_R1 = 37;
		public static final int styleable_R2 = 89;
		public static final int styleable_R3 = 2;
		public static final int styleable_R5 = 2;
		public static final int styleable_R6 = 12;
		public static final int styleable_R7 = 1;
		public static final int styleable_S = 1;
		public static final int styleable_S0 = 8;
		public static final int styleable_S1 = 38;
		public static final int styleable_S2 = 90;
		public static final int styleable_S3 = 3;
		public static final int styleable_S4 = 0;
		public static final int styleable_S6 = 13;
		public static final int styleable_S7 = 2;
		public static final int styleable_T0 = 9;
		public static final int styleable_T1 = 39;
		public static final int styleable_T2 = 91;
		public static final int styleable_T3 = 4;
		public static final int styleable_T4 = 1;
		public static final int styleable_T5 = 0;
		public static final int styleable_T7 = 3;
		public static final int styleable_U = 0;
		public static final int styleable_U0 = 10;
		public static final int styleable_U1 = 40;
		public static final int styleable_U2 = 92;
		public static final int styleable_U3 = 5;
		public static final int styleable_U4 = 2;
		public static final int styleable_U6 = 0;
		public static final int styleable_U7 = 4;
		public static final int styleable_V = 1;
		public static final int styleable_V0 = 11;
		public static final int styleable_V1 = 41;
		public static final int styleable_V2 = 93;
		public static final int styleable_V3 = 6;
		public static final int styleable_V4 = 3;
		public static final int styleable_V5 = 0;
		public static final int styleable_V6 = 1;
		public static final int styleable_W = 2;
		public static final int styleable_W0 = 12;
		public static final int styleable_W1 = 42;
		public static final int styleable_W2 = 94;
		public static final int styleable_W3 = 7;
		public static final int styleable_W5 = 1;
		public static final int styleable_W6 = 2;
		public static final int styleable_W7 = 0;
		public static final int styleable_X = 3;
		public static final int styleable_X0 = 13;
		public static final int styleable_X1 = 43;
		public static final int styleable_X2 = 95;
		public static final int styleable_X4 = 0;
		public static final int styleable_X6 = 3;
		public static final int styleable_X7 = 1;
		public static final int styleable_Y = 4;
		public static final int styleable_Y0 = 14;
		public static final int styleable_Y1 = 44;
		public static final int styleable_Y2 = 96;
		public static final int styleable_Y3 = 0;
		public static final int styleable_Y4 = 1;
		public static final int styleable_Y5 = 0;
		public static final int styleable_Y6 = 4;
		public static final int styleable_Y7 = 2;
		public static final int styleable_Z = 5;
		public static final int styleable_Z0 = 15;
		public static final int styleable_Z1 = 45;
		public static final int styleable_Z2 = 97;
		public static final int styleable_Z3 = 1;
		public static final int styleable_Z5 = 1;
		public static final int styleable_Z6 = 5;
		public static final int styleable_a0 = 6;
		public static final int styleable_a1 = 16;
		public static final int styleable_a2 = 46;
		public static final int styleable_a3 = 98;
		public static final int styleable_a4 = 2;
		public static final int styleable_a5 = 0;
		public static final int styleable_a6 = 2;
		public static final int styleable_a7 = 6;
		public static final int styleable_a8 = 0;
		public static final int styleable_b = 0;
		public static final int styleable_b0 = 7;
		public static final int styleable_b1 = 17;
		public static final int styleable_b2 = 47;
		public static final int styleable_b3 = 99;
		public static final int styleable_b4 = 3;
		public static final int styleable_b5 = 1;
		public static final int styleable_b6 = 3;
		public static final int styleable_b7 = 7;
		public static final int styleable_b8 = 1;
		public static final int styleable_c = 1;
		public static final int styleable_c1 = 18;
		public static final int styleable_c2 = 48;
		public static final int styleable_c3 = 100;
		public static final int styleable_c4 = 4;
		public static final int styleable_c5 = 2;
		public static final int styleable_c6 = 4;
		public static final int styleable_c7 = 8;
		public static final int styleable_c8 = 2;
		public static final int styleable_d = 2;
		public static final int styleable_d0 = 0;
		public static final int styleable_d1 = 19;
		public static final int styleable_d2 = 49;
		public static final int styleable_d3 = 101;
		public static final int styleable_d4 = 5;
		public static final int styleable_d5 = 3;
		public static final int styleable_d6 = 5;
		public static final int styleable_d7 = 9;
		public static final int styleable_e = 3;
		public static final int styleable_e0 = 1;
		public static final int styleable_e1 = 20;
		public static final int styleable_e2 = 50;
		public static final int styleable_e3 = 102;
		public static final int styleable_e4 = 6;
		public static final int styleable_e5 = 4;
		public static final int styleable_e6 = 6;
		public static final int styleable_e7 = 10;
		public static final int styleable_f = 4;
		public static final int styleable_f0 = 2;
		public static final int styleable_f2 = 51;
		public static final int styleable_f3 = 103;
		public static final int styleable_f4 = 7;
		public static final int styleable_f5 = 5;
		public static final int styleable_f6 = 7;
		public static final int styleable_f7 = 11;
		public static final int styleable_g = 5;
		public static final int styleable_g0 = 3;
		public static final int styleable_g1 = 0;
		public static final int styleable_g2 = 52;
		public static final int styleable_g3 = 104;
		public static final int styleable_g6 = 8;
		public static final int styleable_g7 = 12;
		public static final int styleable_h = 6;
		public static final int styleable_h0 = 4;
		public static final int styleable_h1 = 1;
		public static final int styleable_h2 = 53;
		public static final int styleable_h3 = 105;
		public static final int styleable_h4 = 0;
		public static final int styleable_h5 = 0;
		public static final int styleable_h6 = 9;
		public static final int styleable_h7 = 13;
		public static final int styleable_i = 7;
		public static final int styleable_i0 = 5;
		public static final int styleable_i1 = 2;
		public static final int styleable_i2 = 54;
		public static final int styleable_i3 = 106;
		public static final int styleable_i4 = 1;
		public static final int styleable_i5 = 1;
		public static final int styleable_i6 = 10;
		public static final int styleable_i7 = 14;
		public static final int styleable_j = 8;
		public static final int styleable_j1 = 3;
		public static final int styleable_j2 = 55;
		public static final int styleable_j3 = 107;
		public static final int styleable_j4 = 2;
		public static final int styleable_j5 = 2;
		public static final int styleable_j6 = 11;
		public static final int styleable_j7 = 15;
		public static final int styleable_k = 9;
		public static final int styleable_k0 = 0;
		public static final int styleable_k1 = 4;
		public static final int styleable_k2 = 56;
		public static final int styleable_k3 = 108;
		public static final int styleable_k4 = 3;
		public static final int styleable_k5 = 3;
		public static final int styleable_k6 = 12;
		public static final int styleable_l = 10;
		public static final int styleable_l0 = 1;
		public static final int styleable_l1 = 5;
		public static final int styleable_l2 = 57;
		public static final int styleable_l3 = 109;
		public static final int styleable_l4 = 4;
		public static final int styleable_l5 = 4;
		public static final int styleable_l6 = 13;
		public static final int styleable_l7 = 0;
		public static final int styleable_m = 11;
		public static final int styleable_m1 = 6;
		public static final int styleable_m2 = 58;
		public static final int styleable_m3 = 110;
		public static final int styleable_m4 = 5;
		public static final int styleable_m5 = 5;
		public static final int styleable_m6 = 14;
		public static final int styleable_m7 = 1;
		public static final int styleable_n = 12;
		public static final int styleable_n0 = 0;
		public static final int styleable_n1 = 7;
		public static final int styleable_n2 = 59;
		public static final int styleable_n3 = 111;
		public static final int styleable_n4 = 6;
		public static final int styleable_n5 = 6;
		public static final int styleable_n6 = 15;
		public static final int styleable_n7 = 2;
		public static final int styleable_o = 13;
		public static final int styleable_o0 = 1;
		public static final int styleable_o1 = 8;
		public static final int styleable_o2 = 60;
		public static final int styleable_o3 = 112;
		public static final int styleable_o4 = 7;
		public static final int styleable_o5 = 7;
		public static final int styleable_o6 = 16;
		public static final int styleable_o7 = 3;
		public static final int styleable_p = 14;
		public static final int styleable_p0 = 2;
		public static final int styleable_p1 = 9;
		public static final int styleable_p2 = 61;
		public static final int styleable_p3 = 113;
		public static final int styleable_p4 = 8;
		public static final int styleable_p5 = 8;
		public static final int styleable_p7 = 4;
		public static final int styleable_q = 15;
		public static final int styleable_q0 = 3;
		public static final int styleable_q1 = 10;
		public static final int styleable_q2 = 62;
		public static final int styleable_q3 = 114;
		public static final int styleable_q4 = 9;
		public static final int styleable_q5 = 9;
		public static final int styleable_q6 = 0;
		public static final int styleable_q7 = 5;
		public static final int styleable_r = 16;
		public static final int styleable_r1 = 11;
		public static final int styleable_r2 = 63;
		public static final int styleable_r3 = 115;
		public static final int styleable_r5 = 10;
		public static final int styleable_r6 = 1;
		public static final int styleable_r7 = 6;
		public static final int styleable_s = 17;
		public static final int styleable_s0 = 0;
		public static final int styleable_s1 = 12;
		public static final int styleable_s2 = 64;
		public static final int styleable_s3 = 116;
		public static final int styleable_s4 = 0;
		public static final int styleable_s5 = 11;
		public static final int styleable_s6 = 2;
		public static final int styleable_s7 = 7;
		public static final int styleable_t = 18;
		public static final int styleable_t0 = 1;
		public static final int styleable_t1 = 13;
		public static final int styleable_t2 = 65;
		public static final int styleable_t3 = 117;
		public static final int styleable_t4 = 1;
		public static final int styleable_t5 = 12;
		public static final int styleable_t6 = 3;
		public static final int styleable_t7 = 8;
		public static final int styleable_u = 19;
		public static final int styleable_u0 = 2;
		public static final int styleable_u1 = 14;
		public static final int styleable_u2 = 66;
		public static final int styleable_u3 = 118;
		public static final int styleable_u4 = 2;
		public static final int styleable_u5 = 13;
		public static final int styleable_u6 = 4;
		public static final int styleable_u7 = 9;
		public static final int styleable_v = 20;
		public static final int styleable_v0 = 3;
		public static final int styleable_v1 = 15;
		public static final int styleable_v2 = 67;
		public static final int styleable_v3 = 119;
		public static final int styleable_v4 = 3;
		public static final int styleable_v5 = 14;
		public static final int styleable_v7 = 10;
		public static final int styleable_w = 21;
		public static final int styleable_w1 = 16;
		public static final int styleable_w2 = 68;
		public static final int styleable_w3 = 120;
		public static final int styleable_w4 = 4;
		public static final int styleable_w5 = 15;
		public static final int styleable_w6 = 0;
		public static final int styleable_w7 = 11;
		public static final int styleable_x = 22;
		public static final int styleable_x0 = 0;
		public static final int styleable_x1 = 17;
		public static final int styleable_x2 = 69;
		public static final int styleable_x3 = 121;
		public static final int styleable_x4 = 5;
		public static final int styleable_x5 = 16;
		public static final int styleable_x6 = 1;
		public static final int styleable_x7 = 12;
		public static final int styleable_y = 23;
		public static final int styleable_y0 = 1;
		public static final int styleable_y1 = 18;
		public static final int styleable_y2 = 70;
		public static final int styleable_y3 = 122;
		public static final int styleable_y4 = 6;
		public static final int styleable_y5 = 17;
		public static final int styleable_y6 = 2;
		public static final int styleable_y7 = 13;
		public static final int styleable_z = 24;
		public static final int styleable_z0 = 2;
		public static final int styleable_z1 = 19;
		public static final int styleable_z2 = 71;
		public static final int styleable_z3 = 123;
		public static final int styleable_z4 = 7;
		public static final int styleable_z5 = 18;
		public static final int styleable_z6 = 3;
		/**
		 * Last index constant. Its value 14 fits only arrays of at least 15 entries, such as
		 * styleable_E6, styleable_T6 or styleable_X5.
		 */
		public static final int styleable_z7 = 14;
		/**
		 * Single entry, so 0 is its only valid position. Numbers this small never equal any scalar
		 * constant in AppResources, and in every array they come before the larger ones because
		 * each array rises.
		 */
		public static final int[] styleable_E = {16842931};
		public static final int[] styleable_G = {16843071};
		/**
		 * Empty array of length 0: any index constant applied to it, even 0, throws
		 * ArrayIndexOutOfBoundsException, and a loop over it runs zero times.
		 */
		public static final int[] styleable_I = {};
		/**
		 * Six entries, all Layouts values. Positions 0 and 1 hold the same numbers as in
		 * styleable_a, but position 2 differs (2130968763 here, 2130968648 there), so indices
		 * shared between the two are only safe at 0 and 1.
		 */
		public static final int[] styleable_J = {2130968640, 2130968647, 2130968763, 2130969015, 2130969427, 2130969544};
		public static final int[] styleable_Q = {2130968931, 2130969051};
		/**
		 * One small number at position 0, followed by seven Layouts values at positions 1 to 7.
		 */
		public static final int[] styleable_T = {16842994, 2130968694, 2130968695, 2130969165, 2130969166, 2130969255, 2130969381, 2130969383};
		/**
		 * Its six entries equal styleable_v6's exactly, yet the two are separate arrays: ==
		 * between them is false, Arrays.equals is true, and writing into one leaves the other
		 * unchanged.
		 */
		public static final int[] styleable_c0 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
		public static final int[] styleable_j0 = {16842960, 16843161};
		public static final int[] styleable_m0 = {16843161, 16843849, 16843850, 16843851};
		public static final int[] styleable_r0 = {16843033, 2130969401, 2130969529, 2130969530};
		public static final int[] styleable_w0 = {16843074, 2130969525, 2130969526, 2130969527};
		public static final int[] styleable_B0 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
		/**
		 * 21 entries. Its last four, 2130968984, 2130968994, 2130969474 and 2130969503, are also
		 * the last four of styleable_T6, at positions 17 to 20 here but 12 to 15 there.
		 */
		public static final int[] styleable_J0 = {16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968888, 2130968889, 2130968890, 2130968891, 2130968893, 2130968894, 2130968895, 2130968896, 2130968962, 2130968984, 2130968994, 2130969086, 2130969156, 2130969474, 2130969503};
		/**
		 * 125 entries, the longest array here and the only one that indices 30 to 124 can address.
		 * Positions 0 and 1 hold its two small numbers, and positions 2 onwards hold Layouts
		 * values in rising order, from layout_a at 2 to layout_r4 at 124. Not every Layouts value
		 * is included; layout_n's 2130968590 is skipped.
		 */
		public static final int[] styleable_f1 = {16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968612, 2130968614, 2130968615, 2130968616, 2130968617, 2130968633, 2130968670, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968697, 2130968698, 2130968716, 2130968725, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968784, 2130968785, 2130968792, 2130968830, 2130968875, 2130968876, 2130968877, 2130968881, 2130968883, 2130968899, 2130968900, 2130968903, 2130968904, 2130968905, 2130969028, 2130969043, 2130969161, 2130969162, 2130969163, 2130969164, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969291, 2130969292, 2130969293, 2130969318, 2130969320, 2130969332, 2130969335, 2130969336, 2130969337, 2130969358, 2130969361, 2130969362, 2130969363, 2130969394, 2130969395, 2130969437, 2130969485, 2130969487, 2130969488, 2130969489, 2130969491, 2130969492, 2130969493, 2130969494, 2130969498, 2130969499, 2130969546, 2130969547, 2130969548, 2130969549, 2130969583, 2130969598, 2130969599, 2130969600, 2130969601, 2130969602, 2130969603, 2130969604, 2130969605, 2130969606, 2130969607};
		public static final int[] styleable_B3 = {2130968618};
		/**
		 * Holds 2130969082, a number no Layouts constant has, so not every large entry in these
		 * arrays maps back to a named constant in AppResources.
		 */
		public static final int[] styleable_D3 = {16843173, 16843551, 16844359, 2130968619, 2130969082};
		public static final int[] styleable_J3 = {16843015, 2130968692, 2130968699, 2130968700};
		public static final int[] styleable_O3 = {2130968630, 2130968631, 2130968654, 2130968770, 2130968892, 2130969005, 2130969393, 2130969512};
		/**
		 * Eight consecutive numbers from 2130968985 to 2130968992. Two of them, 2130968987 and
		 * 2130968992, have no Layouts constant, unlike the other six.
		 */
		public static final int[] styleable_X3 = {2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992};
		public static final int[] styleable_g4 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968983, 2130968993, 2130968994, 2130968995, 2130969573};
		/**
		 * All twelve entries are small numbers, so no scalar constant in AppResources names any of
		 * them.
		 */
		public static final int[] styleable_r4 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
		public static final int[] styleable_E4 = {16843173, 16844052};
		public static final int[] styleable_H4 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968880, 2130968882, 2130969219, 2130969377};
		public static final int[] styleable_R4 = {16842931, 16842996, 16842997, 16843137};
		public static final int[] styleable_W4 = {16843436, 16843437};
		public static final int[] styleable_Z4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
		/**
		 * 23 entries: 13 small numbers at positions 0 to 12, then 10 Layouts values. Position 13
		 * is the first large one, layout_n's 2130968590.
		 */
		public static final int[] styleable_g5 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968610, 2130968620, 2130968814, 2130969038, 2130969039, 2130969268, 2130969375, 2130969551};
		public static final int[] styleable_E5 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969324, 2130969421};
		public static final int[] styleable_O5 = {16843126, 16843465, 2130969275};
		public static final int[] styleable_S5 = {2130969410};
		public static final int[] styleable_U5 = {2130969279, 2130969288};
		/**
		 * 17 entries: four small numbers, then 13 Layouts values starting with layout_t0's
		 * 2130968756 at position 4.
		 */
		public static final int[] styleable_X5 = {16842970, 16843039, 16843296, 16843364, 2130968756, 2130968807, 2130968869, 2130969008, 2130969040, 2130969088, 2130969329, 2130969330, 2130969356, 2130969357, 2130969422, 2130969431, 2130969585};
		public static final int[] styleable_p6 = {16842930, 16843126, 16843131, 16843362, 2130969319};
		public static final int[] styleable_v6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
		/**
		 * Its sole entry, 16843161, also sits in styleable_j0 at position 1 and in styleable_m0 at
		 * position 0. An index into one of these arrays does not carry over to the others, even
		 * for the same number.
		 */
		public static final int[] styleable_C6 = {16843161};
		public static final int[] styleable_E6 = {16843044, 16843045, 16843074, 2130969380, 2130969400, 2130969434, 2130969435, 2130969438, 2130969519, 2130969520, 2130969521, 2130969556, 2130969563, 2130969564};
		/**
		 * 16 entries: 12 small numbers, then the four Layouts values it shares with styleable_J0.
		 */
		public static final int[] styleable_T6 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968984, 2130968994, 2130969474, 2130969503};
		/**
		 * 30 entries, so together with styleable_f1 it is the only array that accepts index 29.
		 */
		public static final int[] styleable_k7 = {16842927, 16843072, 2130968693, 2130968764, 2130968765, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130969176, 2130969177, 2130969212, 2130969220, 2130969257, 2130969258, 2130969319, 2130969423, 2130969425, 2130969426, 2130969531, 2130969535, 2130969536, 2130969537, 2130969538, 2130969539, 2130969540, 2130969542, 2130969543};
		public static final int[] styleable_P7 = {16842752, 16842970, 2130969281, 2130969286, 2130969510};
		public static final int[] styleable_V7 = {16842964, 2130968649, 2130968650};
		/**
		 * Three entries. 16842994 is at position 1 here but at position 0 in styleable_T.
		 */
		public static final int[] styleable_Z7 = {16842960, 16842994, 16842995};
	}
}
