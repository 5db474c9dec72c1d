# after a lost battle in the forest: home to the village
01 小翠,阿青哥，你醒了？咱们先回村养伤吧。,5,1,
1D village
00 152,120,u,72,40
26
06 /4.s
