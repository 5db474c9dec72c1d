# new game: the village, then its people (4.s)
1D village
00 152,120,u,72,40
43 0
1A 青州城外有个小村子。,村里住着一个叫阿青的少年。,这一天，故事开始了……
06 /4.s
