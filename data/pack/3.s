# the dream: another stage, rain, lightning, a picture animation, then back (0x48)
2F
1D forest
00 120,110,d,0,0
02
40 255,0
19
24 /title.mid
43 2
42 这是一场梦。梦里，北山的树林中下着大雨，闪电划过天空，远处似乎有人影在晃动……按5键继续。
41 1,8
3E true,9
20 /anim.png,3,40,70,150,40,false,300,300,400
2E
4B 12
27 600
35 3,3,4,1
01 阿青,这是……梦吗？,5,1,
3E false,0
41 0,0
48
