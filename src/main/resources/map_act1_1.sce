# map_act1_1.sce - the stage maps (plain placeholder layouts)
# format: flag table (N, then N flags), then per stage: id cols rows,
# layer 0, layer 1, markers (cols*rows values each, row-major). n*v = n copies of v.

# flag table: tile 0 empty, 1 solid, 2 one-way platform
3  0 1 32

# ---- stage 0: 40x21, floor row 18; markers 1@(2,17), 2@(37,17)
0 40 21
# layer 0
720*0 120*1
# layer 1
840*0
# markers
682*0 1 34*0 2 122*0

# ---- stage 1: 128x21, floor row 18; markers 1@(2,17), 2@(125,17), 9@(16,17), 10@(22,17), 12@(28,17), 13@(34,17), 18@(40,17), 19@(46,17), 6@(54,18), 25@(66,17), 25@(84,17)
# one-way platform (tile 2): row 15, cols 8-11
1 128 21
# layer 0
1928*0 4*2 372*0 384*1
# layer 1
2688*0
# markers
2178*0 1 13*0 9 5*0 10 5*0 12 5*0 13 5*0 18 5*0 19 19*0 25 17*0 25 40*0 2 56*0 6 329*0

# ---- stage 2: 100x26, floor row 24; markers 1@(2,23), 2@(97,23), 5@(8,24), 5@(12,24), 35@(16,23), 67@(24,24), 88@(32,24), 61@(40,21), 31@(48,23), 64@(56,22), 92@(64,23), 93@(70,23)
2 100 26
# layer 0
2400*0 200*1
# layer 1
2600*0
# markers
2140*0 61 115*0 64 45*0 1 13*0 35 31*0 31 15*0 92 5*0 93 26*0 2 10*0 5 3*0 5 11*0 67 7*0 88 167*0

# ---- stage 3: 99x33, floor row 31; markers 1@(2,30), 2@(96,30), 27@(12,30), 94@(20,30), 62@(28,28), 29@(36,30), 89@(44,26), 95@(52,30), 64@(60,29), 35@(68,30), 57@(71,30) (the enemies' barrier)
3 99 33
# layer 0
3069*0 198*1
# layer 1
3267*0
# markers
2618*0 89 181*0 62 130*0 64 40*0 1 9*0 27 7*0 94 15*0 29 15*0 95 15*0 35 2*0 57 24*0 2 200*0

# ---- stage 5: 110x21, floor row 18; markers 1@(2,17), 2@(107,17), 30@(96,17)
5 110 21
# layer 0
1980*0 330*1
# layer 1
2310*0
# markers
1872*0 1 93*0 30 10*0 2 332*0

# ---- stage 6: 40x21, floor row 18; markers 1@(2,17), 2@(37,17)
6 40 21
# layer 0
720*0 120*1
# layer 1
840*0
# markers
682*0 1 34*0 2 122*0

# ---- stage 7: 87x21, floor row 10; markers 1@(2,9), 2@(84,9)
7 87 21
# layer 0
870*0 957*1
# layer 1
1827*0
# markers
785*0 1 81*0 2 959*0

# ---- stage 8: 131x21, floor row 16; markers 1@(2,15), 2@(128,15)
8 131 21
# layer 0
2096*0 655*1
# layer 1
2751*0
# markers
1967*0 1 125*0 2 657*0

# ---- stage 9: 48x21, floor row 17; markers 1@(2,16), 2@(45,16)
9 48 21
# layer 0
816*0 192*1
# layer 1
1008*0
# markers
770*0 1 42*0 2 194*0

# ---- stage 10: 118x40, floor row 38; markers 1@(2,37), 2@(115,37)
10 118 40
# layer 0
4484*0 236*1
# layer 1
4720*0
# markers
4368*0 1 112*0 2 238*0

# ---- stage 12: 86x21, floor row 18; markers 1@(2,17), 2@(83,17), 25@(12,17), 25@(20,17), 25@(28,17), 25@(36,17), 25@(44,17), 25@(52,17)
12 86 21
# layer 0
1548*0 258*1
# layer 1
1806*0
# markers
1464*0 1 9*0 25 7*0 25 7*0 25 7*0 25 7*0 25 7*0 25 30*0 2 260*0

# ---- stage 13: 182x21, floor row 15; markers 1@(2,14), 2@(179,14)
13 182 21
# layer 0
2730*0 1092*1
# layer 1
3822*0
# markers
2550*0 1 176*0 2 1094*0

# ---- stage 14: 114x21, floor row 16; markers 1@(2,15), 2@(111,15)
14 114 21
# layer 0
1824*0 570*1
# layer 1
2394*0
# markers
1712*0 1 108*0 2 572*0

# ---- stage 15: 175x21, floor row 15; markers 1@(2,14), 2@(172,14)
15 175 21
# layer 0
2625*0 1050*1
# layer 1
3675*0
# markers
2452*0 1 169*0 2 1052*0

# ---- stage 16: 40x21, floor row 18; markers 1@(2,17), 2@(37,17)
16 40 21
# layer 0
720*0 120*1
# layer 1
840*0
# markers
682*0 1 34*0 2 122*0

# ---- stage 17: 162x47, floor row 45; markers 1@(2,44), 2@(159,44)
17 162 47
# layer 0
7290*0 324*1
# layer 1
7614*0
# markers
7130*0 1 156*0 2 326*0

# ---- stage 18: 159x33, floor row 31; markers 1@(2,30), 2@(156,30), 30@(154,30)
18 159 33
# layer 0
4929*0 318*1
# layer 1
5247*0
# markers
4772*0 1 151*0 30 0 2 320*0

# ---- stage 19: 40x21, floor row 17; markers 1@(2,16), 2@(37,16)
19 40 21
# layer 0
680*0 160*1
# layer 1
840*0
# markers
642*0 1 34*0 2 162*0

# ---- stage 20: 40x62, floor row 60; markers 1@(2,59), 2@(37,59)
20 40 62
# layer 0
2400*0 80*1
# layer 1
2480*0
# markers
2362*0 1 34*0 2 82*0

# ---- stage 21: 40x21, floor row 18; markers 1@(2,17), 2@(37,17)
21 40 21
# layer 0
720*0 120*1
# layer 1
840*0
# markers
682*0 1 34*0 2 122*0

# ---- stage 22: 40x21, floor row 18; markers 1@(2,17), 2@(37,17)
22 40 21
# layer 0
720*0 120*1
# layer 1
840*0
# markers
682*0 1 34*0 2 122*0

# ---- stage 23: 111x58, floor row 56; markers 1@(2,55), 2@(108,55)
23 111 58
# layer 0
6216*0 222*1
# layer 1
6438*0
# markers
6107*0 1 105*0 2 224*0

# ---- stage 24: 99x63, floor row 61; markers 1@(2,60), 2@(96,60), 30@(94,60)
24 99 63
# layer 0
6039*0 198*1
# layer 1
6237*0
# markers
5942*0 1 91*0 30 0 2 200*0

# ---- stage 25: 40x21, floor row 18; markers 1@(2,17), 2@(37,17)
25 40 21
# layer 0
720*0 120*1
# layer 1
840*0
# markers
682*0 1 34*0 2 122*0

# ---- stage 26: 40x54, floor row 52; markers 1@(2,51), 2@(37,51)
26 40 54
# layer 0
2080*0 80*1
# layer 1
2160*0
# markers
2042*0 1 34*0 2 82*0

# ---- stage 27: 40x21, floor row 18; markers 1@(2,17), 2@(37,17)
27 40 21
# layer 0
720*0 120*1
# layer 1
840*0
# markers
682*0 1 34*0 2 122*0

# ---- stage 28: 69x68, floor row 66; markers 1@(2,65), 2@(66,65), 30@(64,65)
28 69 68
# layer 0
4554*0 138*1
# layer 1
4692*0
# markers
4487*0 1 61*0 30 0 2 140*0
