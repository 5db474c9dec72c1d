# the forest: the bandits, three battles and the end
1D forest
00 120,140,u,0,0
02
0A 120,false
13 true
39 true
0C 6,d,40,40,青蛙精,0,0,true,true
0C 7,d,190,40,山狼,0,0,true,false
0C 8,d,120,20,山贼头目,0,0,true,false
0C 4,l,200,110,樵夫,0,0,true,false
19
07 40,0,4
0D -40,0,4,3,2
0E 6,r
29 6,r,3,7,l,3
01 山贼头目,小子，敢来送死？给我上！,6,0,
16 60
14 1,6,小喽啰不堪一击！,你被打倒了……,/battle.mid,2,0,5,1,50,10,0,0,0
03 6/7,/bg1.png
01 山贼头目,有两下子……弟兄们，一起上！,6,0,
44 1,r,1,false
45 2,3,true
44 3,d,1,true
46 7,true
32 /fightbandit.png
15
28 山贼头目
21 7
17 青蛙精,true
4B 8
49 0
01 阿青,山贼被赶跑了！,1,0,
25
26
2A 1
2C
33 0,1,200
38 29
12 true
2D d,3
30 d,2
12 false
39 false
36 1,60
01 小翠,林子里还有野兽出没，小心！问问那边的樵夫回村的路吧。,2,0,
