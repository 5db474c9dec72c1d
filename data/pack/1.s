# the first story script
1D village
00 100,120,d,0,40
24 /town.mid
19
01 阿青,新的一天开始了。,1,0,
