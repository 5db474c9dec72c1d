# the village's people; also where the dream (3.s) returns to
24 /town.mid
0C 4,d,48,68,村长,0,0,true,false
0C 5,u,152,196,守卫,0,0,true,false
0C 9,d,240,68,掌柜,0,0,true,false
0C 4,r,40,180,阿牛,0,0,true,true
4D true,/sign.png,104,20,32,32,0
19
18 方向键行走，对着村民按5键交谈
04 青州·小村,1500,1
